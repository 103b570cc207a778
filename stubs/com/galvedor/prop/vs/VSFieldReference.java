// Stand-in for the runtime library type com.galvedor.prop.vs.VSFieldReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to a VS field, relative to the VirtualSpace.
 */
public class VSFieldReference extends VSRelativeReference<VSField> {
	
	public VSFieldReference() {
	}
	
	public VSFieldReference(Atom name) {
		super(name);
	}
	
	public VSFieldReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSField> getTargetClass() {
		return VSField.class;
	}
	
}
