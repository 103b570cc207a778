// Stand-in for the runtime library type com.galvedor.prop.AbstractStyles (no registry serves it).
package com.galvedor.prop;

/**
 * The base of style containers.
 */
public abstract class AbstractStyles extends PropCnr {

	protected AbstractStyles() {
		super();
	}

	protected AbstractStyles(Atom atom) {
		super(atom);
	}

}
