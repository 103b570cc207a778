/*
 * Builds the editor property setup for UI components in layers. A subclass supplies the base list,
 * and getEditProperties then wraps it with panel alignment defaults, the layout manager's
 * layout-data properties and the component's style properties. Each step wraps the previous result
 * in a new PropCnrEditorProperties.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

public abstract class EUIComp0 implements IPropCnrEditorProperties {

	protected abstract PropCnrEditorProperties getComponentEditProperties();

	protected PropCnrEditorProperties getComponentEditProperties(PropCnr cnr) {
		return getComponentEditProperties();
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		PropCnrEditorProperties editProperties = getComponentEditProperties(cnr);
		// Any other container gets the subclass's properties unchanged, with no layout, style or
		// group-button additions.
		if (cnr instanceof UIComp comp) {
			PropCnr parent = comp.getParent();
			// A component placed straight in a file container takes panel alignment defaults only
			// if it is a panel; a nested component instead gets layout-data fields from the
			// nearest enclosing UIContainer's layout manager, if that manager is an IELayoutMgr
			// with a setup.
			if (parent instanceof FilePropCnr) {
				if (comp instanceof IEUIPanel)
					editProperties = new PropCnrEditorProperties(editProperties, EPanelData.alignDefaults);
			} else {
				UIContainer container = parent.getParent(UIContainer.class);
				if (container != null && container.getLayoutMgr() instanceof IELayoutMgr layoutMgr) {
					Object[] propSetup = layoutMgr.getPropertyEditorLayoutDataSetup();
					if (propSetup != null)
						editProperties = new PropCnrEditorProperties(editProperties, propSetup);
				}
			}

			// Style properties are added only when the component already has a styles object,
			// since false is passed to getStyles.
			Styles st = comp.getStyles(false);
			if (st != null) {
				PropCnrEditorProperties stProperties = Activator.setupPanel.getEditProperties(st);
				editProperties = new PropCnrEditorProperties(editProperties, st, stProperties);
			}

			editProperties.setUseGroupButtons(true);
		}
		return editProperties;
	}
}
