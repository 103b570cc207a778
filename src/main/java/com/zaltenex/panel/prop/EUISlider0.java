/*
 * Holds two ordered property lists for the slider editor, a default one and a mobile one.
 * getComponentEditProperties picks between them by asking the component's UI panel whether it is a
 * mobile type.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

public class EUISlider0 extends EUIComp0 {
	static final Object[] defaultProps = new Object[] {
		"$",
		"%extends",	"%extendsPrivate", "%extendsFinal",
		Atom.TITLE, Atom.BADGE, Atom.CONTEXT_MENU_REF,
		"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUIValueChange",
		Atom.VSFIELD, "$value=numValue", "min=numMin", "max=numMax",
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE,
		Atom.CSS_CLASSNAME,
		"orientation", "showButtons", "intermediateChanges", "clickSelect",
		"ticks=discreteValues",
		"pageIncrement",
		"slideDuration"
	};

	/**
	 * Mobile list: adds tooltip, message, flip and halo, and leaves out the context menu,
	 * read-only, CSS class and several desktop options.
	 */
	private static final Object[] mobileProps = new Object[] {
		"$",
		"%extends",	"%extendsPrivate", "%extendsFinal",
		Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE,
		"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUIValueChange",
		Atom.VSFIELD, "$value=numValue", "min=numMin", "max=numMax",
		Atom.ENABLED, Atom.VISIBLE,
		"orientation", "intermediateChanges",
		"flip",
		"halo"
	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties(PropCnr propCnr) {
		// Casts propCnr to UIComp, so any other container type throws ClassCastException.
		UIPanelBase uiPanel = ((UIComp) propCnr).getUIPanel();
		// With no panel, or a non-mobile one, the default list is used. A new
		// PropCnrEditorProperties is built on each call.
		return uiPanel != null && uiPanel.isMobileType()
				? new PropCnrEditorProperties(Activator.setupPanel, mobileProps)
						: new PropCnrEditorProperties(Activator.setupPanel, defaultProps);			
	}

	@Override
	protected PropCnrEditorProperties getComponentEditProperties() {
		// The no-argument form has no component to inspect and returns null; the choice is made in
		// the overload taking propCnr.
		return null;
	}
}
