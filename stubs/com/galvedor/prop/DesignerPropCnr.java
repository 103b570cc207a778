// Stand-in for the runtime library type com.galvedor.prop.DesignerPropCnr (no registry serves it).
package com.galvedor.prop;

/**
 * A container of designer settings.
 */
public class DesignerPropCnr extends PropCnr {

	public DesignerPropCnr() {
		super();
	}

	public DesignerPropCnr(Atom atom) {
		super(atom);
	}

}
