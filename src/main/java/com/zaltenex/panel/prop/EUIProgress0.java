/*
 * Chooses the progress bar's editor properties per component: mobile panels get a shorter list
 * that drops the label, indeterminate, places and CSS class entries and adds right-to-left, and
 * all other cases get the desktop list. A new properties object is built on each call.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

public class EUIProgress0 extends EUIComp0 {
	static final Object []		desktopProps = {
		"$", "%extends", "%extendsPrivate", "%extendsFinal",
		"label=$text", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE,
		Atom.CONTEXT_MENU_REF, "$OnUICreate", "$OnUIDestroy", "$OnUIValueChange", Atom.VSFIELD,
		"$value=numValue", "indeterminate", "places", "max=progMax", Atom.VISIBLE,
		Atom.CSS_CLASSNAME
	};
	private static final Object []	mobileProps = {
		"$", "%extends", "%extendsPrivate", "%extendsFinal",
		Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF,
		"$OnUICreate", "$OnUIDestroy", "$OnUIValueChange", Atom.VSFIELD,
		"$value=numValue", "max=progMax", Atom.VISIBLE,
		Atom.RTL
	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties(PropCnr p) {
		// The cast throws ClassCastException unless p is a UIComp. A null panel, or one that is
		// not the mobile type, falls through to the desktop list.
		UIPanelBase pPanel = ((UIComp)p).getUIPanel();
		if (pPanel != null &&
			pPanel.isMobileType())
			return new PropCnrEditorProperties(Activator.setupPanel, mobileProps);
		return new PropCnrEditorProperties(Activator.setupPanel, desktopProps);
	}

	@Override
	protected PropCnrEditorProperties getComponentEditProperties() {
		// Returns null; in this class only the overload taking the component builds properties.
		return null;
	}
}
