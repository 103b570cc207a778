// Stand-in for the runtime library type com.galvedor.prop.vs.actor.FieldActors (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The field actors of a VS field or column (child {@link Atom#ACTORS}): references to the Java
 * methods validating and converting its values.
 */
public class FieldActors extends PropCnr {
	
	public FieldActors() {
	}
	
	public FieldActors(Atom name) {
		super(name);
	}
	
}
