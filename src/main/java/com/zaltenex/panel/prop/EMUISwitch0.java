/*
 * Holds the switch's transferable prop list and the edit properties built from it once when the
 * class loads.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EMUISwitch0 extends EUIComp0 {

	/**
	 * The list includes checkedValue, uncheckedValue and checkNoMatch, the props whose changes
	 * EMUISwitch.onEventSelf reacts to.
	 */
	static final Object[] transferProps = new Object[]{
		"$",
		"%extends","%extendsPrivate","%extendsFinal",
		"labelOn","labelOff","shape=swShape",
		Atom.TITLE, Atom.TOOLTIP,
		Atom.MESSAGE, Atom.BADGE,
		"$OnUICreate","$OnUIDestroy","$OnUIFocus","$OnUISelection",
		Atom.VSFIELD, "checkedValue=onValue","uncheckedValue=offValue","checkNoMatch=switchNoMatch",
		Atom.ENABLED,Atom.VISIBLE,"checked=checked2switch",Atom.CSS_CLASSNAME
	};
	/**
	 * This field is declared after transferProps, so the constructor receives the filled array.
	 */
	private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
