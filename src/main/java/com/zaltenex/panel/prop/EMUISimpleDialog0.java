/*
 * Holds the simple dialog's transferable prop list and the edit properties built from it once when
 * the class loads; EMUISimpleDialog.getTransferProps returns this same array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EMUISimpleDialog0 extends EUIComp0 {

	/**
	 * The list mixes Atom constants with string keys, some written as name=name pairs, and callers
	 * of getTransferProps receive this array itself.
	 */
	static final Object[] transferProps = new Object[]{
		"$",
		"%extends","%extendsPrivate","%extendsFinal",
		Atom.DESCR,Atom.THEMES,
		"$text=dialogTextHTML",
		Atom.TITLE, Atom.TOOLTIP,
		Atom.MESSAGE,Atom.VIRTUALSPACE,
		Atom.PRIMARY,Atom.SELECTOR,
		"vsSF","vsBack=dialogBack",Atom.CLASS,
		"$OnUIConnect","$OnUICreate","$OnUIDestroy","$OnUIBack",
		"$OnUIFocus","$OnUISelection","$OnUITextChange","$OnUIValueChange",
		"x=panel_x","y=panel_y","cx=panel_cx","cy=panel_cy",
		Atom.CSS_CLASSNAME,"close=closeButton","warnEmpty",
		"defaultTextTable"
	};
	/**
	 * This field is declared after transferProps so the array is filled before the constructor
	 * reads it.
	 */
	private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
