// Stand-in for the runtime library type com.galvedor.prop.vs.VSFocusReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * Reference to the component of a VirtualSpace that is to get the focus, relative to the
 * VirtualSpace.
 */
public class VSFocusReference extends VSRelativeReference<VSComponent> {
	
	public VSFocusReference() {
	}
	
	public VSFocusReference(Atom name) {
		super(name);
	}
	
	public VSFocusReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
	
}
