// Stand-in for the runtime library type com.galvedor.prop.vs.VSParticipant (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * The reference of a VirtualSpace participant (such as a panel) to its VirtualSpace.
 */
public class VSParticipant extends VSReference {
	
	public VSParticipant() {
	}
	
	public VSParticipant(Atom name) {
		super(name);
	}
	
	@Override
	public VSParticipant clone() {
		return (VSParticipant) super.clone();
	}
	
}
