/*
 * Holds the heading's transferable prop list, which mixes Atom constants and string keys, together
 * with the edit properties built from it once when the class loads.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EMUIHeading0 extends EUIComp0 {

	static final Object[] transferProps = new Object[]{
		"$",
		"%extends","%extendsPrivate","%extendsFinal",
		"$text=$ksText",
		Atom.TITLE,Atom.TOOLTIP,
		Atom.MESSAGE,Atom.CONTEXT_MENU_REF,
		"$OnUICreate","$OnUIDestroy",Atom.ENABLED,Atom.VISIBLE,Atom.CSS_CLASSNAME
	};
	/**
	 * This field is declared after transferProps so the static initializer finds the array already
	 * filled; swapping the two declarations would pass null.
	 */
	private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
