// Stand-in for the runtime library type com.galvedor.prop.PrivProp (no registry serves it).
package com.galvedor.prop;

/**
 * A private container (kept out of references).
 */
public class PrivProp extends PropCnr {

	public PrivProp() {
		super();
	}

	public PrivProp(Atom atom) {
		super(atom);
	}

}
