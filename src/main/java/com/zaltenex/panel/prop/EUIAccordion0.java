/*
 * Companion holding the accordion's transfer property list and the editor properties built from
 * it; EUIAccordion returns the same array from getTransferProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Companion class to background code editor
 */
public class EUIAccordion0 extends EUIComp0 {

	/**
	 * Mixes strings and Atom values, hence Object[]. It must stay declared before editProperties,
	 * because static fields initialize in source order and editProperties would otherwise receive
	 * null.
	 */
	static final Object[] transferProps = new Object[] {
			"$", // 0
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			Atom.TOOLTIP, // 4
			Atom.MESSAGE,
			"vsSF", // 6
			"$OnUICreate", // 7
			"$OnUIDestroy", // 8
			"$OnUIFocus", // 9
			"$OnUISelection", // 10
			"part=accordionPart",
			Atom.ENABLED, // 12
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME,
			"autoHistory",
			"duration",
			"warnEmpty", // 17
	};
	
	//-------------------------------------------------------------------------------------------------------------------
	
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
