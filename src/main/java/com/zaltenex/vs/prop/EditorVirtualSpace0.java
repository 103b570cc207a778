/*
 * Provides one shared PropCnrEditorProperties with the property names edited for a virtual space:
 * the table's list, but with CLASS and the class map entry in place of the focus and selection
 * entries. getEditProperties returns it for every instance.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VirtualSpace;

public class EditorVirtualSpace0 implements IPropCnrEditorProperties {
	
	private static final Object[] propertyNames = new Object[] {
		"$", "%extends", "%extendsPrivate", "%extendsFinal",
		Atom.DESCR, Atom.MSG, Atom.MCAT,
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.SELECTED,
		Atom.CLASS,
		"$OnVSCreate",
		"$OnVSDestroy",
		"$OnVSFocus",
		"$OnVSChange",
		"$OnVSState",
		VirtualSpace.MAP_CLASS_PROP_ATOM
	};
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS, propertyNames);
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr instance) {
		return editProperties;
	}
	
}
