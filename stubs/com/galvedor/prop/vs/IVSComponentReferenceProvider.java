// Stand-in for the runtime library type com.galvedor.prop.vs.IVSComponentReferenceProvider (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A property container that holds VSComponentReference properties.
 */
public interface IVSComponentReferenceProvider {
	
	/**
	 * True when the component may be referenced by the VSComponentReference named propName.
	 */
	boolean isVSComponentReferenceValid(Atom propName, VSComponent component);
	
}
