/*
 * Replaces a property's whole error value and records the previous one. Undo sets the old value
 * back and redo sets the new one, on the property found again by atom.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropException;

class PropErrorSubOperation implements IComplexSubOperation {

	private final ContainerParticipant cp;
	private final PropError newError;
	private final PropError oldError;
	private final Atom atom;

	PropErrorSubOperation(ContainerParticipant cp, GProp<?> prop, PropError newError) {
		this.cp = cp;

		this.atom = prop.getPropAtom(); // the property is found again via container + name

		// Record state before we modify old error
		this.oldError = prop.getPropError();

		// Apply the new error
		this.newError = newError;
		prop.setPropError(newError);
	}


	/**
	 * Resolves the container from the participant's path on each call instead of holding the
	 * property instance. It throws when no property has that atom.
	 */
	private void applyError(PropError error) throws PropException {
		PropCnr propCnr = cp.getPropCnr();
		GProp<?> prop = propCnr.getProp(atom);
		if (prop == null) throw new PropException((GProp<?>) propCnr, "Property " + atom.getAtomName() + " not found in " + cp.getPath());
		prop.setPropError(error);
	}

	@Override
	public void undo(ComplexOperation complexOperation) throws PropException {
		applyError(oldError);
	}

	@Override
	public void redo(ComplexOperation complexOperation) throws PropException {
		applyError(newError);
	}

	@Override
	public String toString() {
		return "PropErrorSubOperation: container = " + cp + ", property = " + atom.getAtomName()
				+ ", newError = " + newError + ", oldError = " + oldError;
	}

}
