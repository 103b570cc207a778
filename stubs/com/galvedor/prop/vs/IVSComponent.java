// Stand-in for the runtime library type com.galvedor.prop.vs.IVSComponent (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;

/**
 * A component of a VirtualSpace: the space itself, a group, field, table, column or action.
 */
public interface IVSComponent extends IPropCnr {
	
	/**
	 * Boolean property: the component takes no UI focus (it is "virtualized").
	 */
	public static final Atom ATOM_IGNORE_UI_FOCUS = Atom.get("ignoreUIFocus");
	
	/**
	 * The VirtualSpace holding this component (the space itself for a VirtualSpace), or null.
	 */
	VirtualSpace getVirtualSpace();
	
	/**
	 * The reference of this component relative to its VirtualSpace; throws IllegalStateException
	 * when the component is not inside a VirtualSpace.
	 */
	String getVSRef();
	
	String getFullPropName();
	
	<T> T getProp(Atom name, Class<T> cls);
	
	boolean isEnabled();
	
	boolean isReadOnly();
	
	boolean isVisible();
	
	boolean isSelected();
	
}
