// Stand-in for the runtime library type com.galvedor.prop.vs.VSTableReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to a VS table, relative to the VirtualSpace.
 */
public class VSTableReference extends VSRelativeReference<VSTable> {
	
	public VSTableReference() {
	}
	
	public VSTableReference(Atom name) {
		super(name);
	}
	
	public VSTableReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSTable> getTargetClass() {
		return VSTable.class;
	}
	
}
