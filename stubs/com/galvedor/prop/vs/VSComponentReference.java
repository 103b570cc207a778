// Stand-in for the runtime library type com.galvedor.prop.vs.VSComponentReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to any component of a VirtualSpace, relative to the VirtualSpace.
 */
public class VSComponentReference extends VSRelativeReference<VSComponent> {
	
	public VSComponentReference() {
	}
	
	public VSComponentReference(Atom name) {
		super(name);
	}
	
	public VSComponentReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
	
}
