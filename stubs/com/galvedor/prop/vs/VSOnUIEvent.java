// Stand-in for the runtime library type com.galvedor.prop.vs.VSOnUIEvent (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * The VirtualSpace component a UI event is directed to (its focus target), relative to the
 * VirtualSpace.
 */
public class VSOnUIEvent extends VSRelativeReference<VSComponent> {
	
	public VSOnUIEvent() {
	}
	
	public VSOnUIEvent(Atom name) {
		super(name);
	}
	
	@Override
	Class<VSComponent> getTargetClass() {
		return VSComponent.class;
	}
	
}
