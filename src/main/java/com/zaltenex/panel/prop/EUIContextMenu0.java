/*
 * Supplies the editor property list for context menus: a single PropCnrEditorProperties is built
 * once from transferProps and returned for every page, whatever page is passed. EUIContextMenu
 * returns this same array from getTransferProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EUIContextMenu0 implements IPropCnrEditorProperties {
	final static Object[] transferProps = new Object[] {
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		Atom.DESCR,
		Atom.TITLE,
		Atom.VIRTUALSPACE,		
		Atom.CLASS,
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUISelection",
		"$OnUITextChange",
		Atom.ENABLED,
		Atom.CSS_CLASSNAME,
		"warnEmpty",
		"defaultTextTable",
	};
	
	/**
	 * Built when the class is initialised and then shared by all callers.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr page) {
		return editProperties;
	}

}
