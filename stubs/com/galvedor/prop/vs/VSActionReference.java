// Stand-in for the runtime library type com.galvedor.prop.vs.VSActionReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to a VS action, relative to the VirtualSpace.
 */
public class VSActionReference extends VSRelativeReference<VSAction> {
	
	public VSActionReference() {
	}
	
	public VSActionReference(Atom name) {
		super(name);
	}
	
	public VSActionReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSAction> getTargetClass() {
		return VSAction.class;
	}
	
}
