/*
 * Hands out one shared editor-properties object built from Activator.setupVS and a fixed list of
 * names; getEditProperties ignores cnr and returns that same static instance.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

public class EditorVSGroup0 implements IPropCnrEditorProperties {
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editProperties;
	}

	/**
	 * Plain strings and Atom constants share one Object array, which is passed in this order to
	 * the constructor below.
	 */
	private static final Object[] propNames = { "$", "%extends",
			"%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.ENABLED,
			Atom.READONLY, Atom.VISIBLE, Atom.SELECTED,
			IVSComponent.ATOM_IGNORE_UI_FOCUS, "$OnVSCreate", "$OnVSDestroy",
			"$OnVSFocus", "$OnVSChange", "$OnVSState" };

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
			Activator.setupVS, propNames);
}
