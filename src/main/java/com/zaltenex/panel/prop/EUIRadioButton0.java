/*
 * Holds the ordered list of property keys that the radio button editor shows and transfers, and
 * wraps it once in a shared PropCnrEditorProperties for the setup panel.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIRadioButton0 extends EUIComp0 {
	
	/**
	 * Mixes Atom constants with string keys. EUIRadioButton.getTransferProps returns this exact
	 * array, so its order and content affect both the editor and the transfer.
	 */
	static final Object[] transferProps = new Object[] {
		"$",
		"%extends",	"%extendsPrivate", "%extendsFinal",
		Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, 
		Atom.CONTEXT_MENU_REF,
		"$OnUICreate", "$OnUIDestroy", "$OnUIFocus", "$OnUISelection",
		Atom.VSFIELD,
		"selValue", "selNoMatch",
		"rgrp",
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE,
		"selected",
		Atom.CSS_CLASSNAME
	};

	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(
			Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
	
}
