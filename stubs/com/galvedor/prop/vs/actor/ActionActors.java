// Stand-in for the runtime library type com.galvedor.prop.vs.actor.ActionActors (no registry serves it).
package com.galvedor.prop.vs.actor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The actors list of a VS action (child {@link Atom#ACTORS}): the settings of each actor, run in
 * order.
 */
public class ActionActors extends PropCnr {
	
	public ActionActors() {
	}
	
	public ActionActors(Atom name) {
		super(name);
	}
	
	@Override
	public ActionActors clone() {
		try {
			return (ActionActors) super.clone();
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
}
