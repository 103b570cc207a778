/*
 * Companion holding the button's transfer property list and the editor properties built from it;
 * EUIButton returns the same array from getTransferProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.AbstractUIAction;

/**
 * Companion class to background code editor
 */
public class EUIButton0 extends EUIComp0 {

	// editor property names
	static final Object[] transferProps = new Object[] {
			"$", // 0
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			"$text=$ksText",
			"$icon=buttonImage", // 5
			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,
			Atom.BADGE,
			Atom.CONTEXT_MENU_REF, // 10
			Atom.ACTION,
			AbstractUIAction.VS_FOCUS_ATOM,
			"$OnUICreate", // 13
			"$OnUIDestroy",
			"$OnUIAction", // 15
			"$OnUIFocus",
			"$OnUITextChange", // 17
			Atom.ENABLED, // 18
			Atom.VISIBLE,
			"$selected=buttonSelected",
			"animation=actionAnimation",
			"lockUI",
			"waitMsg",
			Atom.DELAY, // 24
			Atom.CSS_CLASSNAME,
			"style",
			"dstyle",
	};

	
	/**
	 * Must stay below transferProps: static fields initialize in source order, so moving it above
	 * would pass null. The array it reads mixes strings and Atom values, hence Object[], with 28
	 * entries indexed 0 to 27.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}
}
