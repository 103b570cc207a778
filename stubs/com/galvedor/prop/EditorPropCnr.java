// Stand-in for the runtime library type com.galvedor.prop.EditorPropCnr (no registry serves it).
package com.galvedor.prop;

/**
 * A container of editor settings.
 */
public class EditorPropCnr extends PropCnr {

	public EditorPropCnr() {
		super();
	}

	public EditorPropCnr(Atom atom) {
		super(atom);
	}

}
