/*
 * Records an insert of a property into a participant's container and performs it at once. A clone
 * is kept so that redo can put a fresh copy back, and undo removes the property by its atom.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class InsertPropSubOperation implements IComplexSubOperation {
	
	private final ContainerParticipant cp;
	private final GProp<?> insertProp;
	private final int index;
	
	public InsertPropSubOperation(ContainerParticipant cp, GProp<?> insertProp, int index) throws PropException {
		this.cp = cp;
		try {
			// The stored clone, not the instance put into the container, is what redo copies from
			// later.
			this.insertProp = insertProp.clone();
		} catch (CloneNotSupportedException e) {
			throw new PropException((GProp<?>) cp.getPropCnr(), "Failed clone of " + insertProp, e);
		}
		this.index = index;
		// The caller's property goes in now, as part of recording. An index of -1 is what addProp
		// passes.
		cp.getPropCnr().insertProp(insertProp, index);
	}

	@Override
	public void undo(ComplexOperation co) throws PropException {
		PropCnr container = cp.getPropCnr();
		// Removal goes by atom, so whatever property currently holds that name is removed.
		container.removeProp(this.insertProp.getPropAtom());
	}

	@Override
	public void redo(ComplexOperation co) throws PropException {
		// Verify that the same property is not present
		PropCnr container = cp.getPropCnr();
		GProp<?> prop = container.getProp(this.insertProp.getPropAtom());
		if (prop != null) {
			Class<?> insert = this.insertProp.getClass();
			Class<?> existing = prop.getClass();
			// A property of the same class under that atom is replaced. Any other class aborts the
			// redo with a PropException, which ComplexOperation.redo turns into an error status.
			if (insert.equals(existing)) {
				container.removeProp(prop);
			} else {
				throw new PropException((GProp<?>) container, "Failed redo 'Insert Property' operation: property to insert already present of different class, insert class = '" 
						+ insert.getName() + "', existing = '" + existing.getName() + "', parent = " + container);
			}
		}
		try {
			// Each redo inserts a new clone, so the stored copy never enters the container and
			// stays usable for later redos.
			container.insertProp(insertProp.clone(), index);
		} catch (CloneNotSupportedException e) {
			throw new PropException((GProp<?>) cp.getPropCnr(), "Failed clone of " + insertProp, e);
		}
	}
	
	@Override
	public String toString() {
		return "InsertPropSubOperation: container = " + cp + ", property = " + insertProp + ", index = " + index;
	}
}
