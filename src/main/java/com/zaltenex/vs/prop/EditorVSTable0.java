/*
 * Provides one shared PropCnrEditorProperties holding the fixed property names edited for a VS
 * table, built with Activator.setupVS when the class loads; getEditProperties returns it whatever
 * instance is passed.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

public class EditorVSTable0 implements IPropCnrEditorProperties {
	private static final Object[] propertyNames = new Object[] {
		"$", "%extends", "%extendsPrivate", "%extendsFinal",
		Atom.DESCR, Atom.MSG, Atom.MCAT,
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.SELECTED,
		IVSComponent.ATOM_IGNORE_UI_FOCUS, "selType", "selReq",
		"$OnVSCreate",
		"$OnVSDestroy",
		"$OnVSFocus",
		"$OnVSChange",
		"$OnVSState"
	};
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS, propertyNames);
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr instance) {
		return editProperties;
	}
}
