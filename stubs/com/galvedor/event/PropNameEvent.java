// Stand-in for the runtime library type com.galvedor.event.PropNameEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * Event 4: a property was renamed.
 */
public class PropNameEvent extends GEvent {

	private final Atom oldAtom;

	public PropNameEvent(GProp<?> prop, Atom oldAtom) {
		super(prop, 4);
		this.oldAtom = oldAtom;
	}

	public Atom getOldAtom() {
		return oldAtom;
	}

}
