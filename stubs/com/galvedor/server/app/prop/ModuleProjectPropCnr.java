// Stand-in for the runtime library type com.galvedor.server.app.prop.ModuleProjectPropCnr (no registry serves it).
package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A module project of an application: its property files' trees as children, named by their
 * paths in the project.
 */
public class ModuleProjectPropCnr extends PropCnr {

	public ModuleProjectPropCnr() {
		super();
	}

	public ModuleProjectPropCnr(Atom atom) {
		super(atom);
	}
}
