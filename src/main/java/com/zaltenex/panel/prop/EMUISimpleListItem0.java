/*
 * Holds a list item's transferable prop list and the edit properties built from it once when the
 * class loads.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.AbstractUIAction;

public class EMUISimpleListItem0 extends EUIComp0  {

	/**
	 * Besides Atom constants and string keys, the list includes AbstractUIAction.VS_FOCUS_ATOM.
	 * The array is package-private, so classes in this package read it directly.
	 */
	static final Object[] transferProps = new Object[]{
		"$",
		"%extends","%extendsPrivate","%extendsFinal",
		"$text=leftText","rightText","$icon=listIcon",
		Atom.TITLE, Atom.TOOLTIP,
		Atom.MESSAGE, Atom.CONTEXT_MENU_REF,
		Atom.ACTION, AbstractUIAction.VS_FOCUS_ATOM,
		"$OnUICreate","$OnUIDestroy","$OnUIAction","$OnUIFocus","$OnUITextChange",
		Atom.ENABLED,Atom.VISIBLE,Atom.CSS_CLASSNAME,
		"animation=actionAnimation","lockUI","waitMsg",Atom.DELAY,"noArrow","toggle","variableHeight","rightIcon2","warnEmpty"
	};
	/**
	 * This field is declared after transferProps, so static initialization passes the filled array
	 * rather than null.
	 */
	private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
