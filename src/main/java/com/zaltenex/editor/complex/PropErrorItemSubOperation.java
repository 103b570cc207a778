/*
 * Adds or removes one error item, identified by ID, on a property. The item held before under that
 * ID is kept, so undo restores it and redo applies the new one again.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class PropErrorItemSubOperation implements IComplexSubOperation {

	private final ContainerParticipant cp;
	private final IPropErrorItem newError;
	private final IPropErrorItem oldError;
	private final String errorID;
	private final Atom atom;

	PropErrorItemSubOperation(ContainerParticipant cp, GProp<?> prop, String errorID, IPropErrorItem newError) {
		this.cp = cp;

		this.atom = prop.getPropAtom(); // the property is found again via container + name

		// Record state before we modify old error
		this.errorID = errorID;
		// Read before the change below, so it holds the prior item for this ID. If this gives
		// null, undo removes the ID instead.
		this.oldError = prop.getPropError(errorID);

		// Apply the new error (null removes the error item)
		this.newError = newError;
		if (newError == null) {
			prop.removePropError(errorID);
		} else {
			prop.addPropError(newError);
		}
	}


	/**
	 * Shared by undo and redo. It finds the property by atom in the participant's container and
	 * throws if it is gone. A null error removes the errorID item; otherwise a clone of the stored
	 * item is added.
	 */
	private void applyError(IPropErrorItem error) throws PropException {
		PropCnr propCnr = cp.getPropCnr();
		GProp<?> prop = propCnr.getProp(atom);
		if (prop == null) throw new PropException((GProp<?>) propCnr, "Property " + atom.getAtomName() + " not found in " + cp.getPath());
		if (error == null) {
			prop.removePropError(errorID);
		} else {
			prop.addPropError(error.clone());
		}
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
		return "PropErrorItemSubOperation: container = " + cp + ", property = " + atom.getAtomName()
				+ ", errorID = " + errorID + ", newError = " + newError + ", oldError = " + oldError;
	}

}
