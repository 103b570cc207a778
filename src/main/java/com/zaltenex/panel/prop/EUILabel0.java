/*
 * Holds the label's property list in one static array. EUILabel.getTransferProps uses it for
 * quote/unquote transfer, and it also builds the edit properties that getComponentEditProperties
 * returns.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUILabel0 extends EUIComp0 {
	static final Object[] transferProps = new Object[] { 
			"$",
			"%extends", "%extendsPrivate", "%extendsFinal", 
			"$text=$ksText", "hint=hint_label",
			Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE,
			Atom.CONTEXT_MENU_REF,
			"$OnUICreate", "$OnUIDestroy",
			"$OnUITextChange",
			Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
			"style", "dstyle",
			"typ=labelType", "labelFor", // properties
			"onclick", "counter", "ax=textAlignX", "ay=textAlignY", 
		};

	/**
	 * Built once from the same array that EUILabel transfers, so editing that list changes both
	 * uses.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,
			transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}
}
