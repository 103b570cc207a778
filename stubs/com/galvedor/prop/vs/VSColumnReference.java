// Stand-in for the runtime library type com.galvedor.prop.vs.VSColumnReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to a VS table column, relative to the VirtualSpace.
 */
public class VSColumnReference extends VSRelativeReference<VSColumnHeader> {
	
	public VSColumnReference() {
	}
	
	public VSColumnReference(Atom name) {
		super(name);
	}
	
	public VSColumnReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSColumnHeader> getTargetClass() {
		return VSColumnHeader.class;
	}
	
}
