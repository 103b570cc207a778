// Stand-in for the runtime library type com.galvedor.prop.StylesCnr (no registry serves it).
package com.galvedor.prop;

/**
 * A container of styles.
 */
public class StylesCnr extends PropCnr {

	public StylesCnr() {
		super();
	}

	public StylesCnr(Atom atom) {
		super(atom);
	}

}
