/*
 * Records the removal of a property from a container so that it can be undone and redone. The
 * constructor saves a clone of the property and, when the container uses indexes, its position,
 * and then removes it at once. Undo inserts a fresh clone of the saved copy at that position. Redo
 * removes the property again by its atom. The container is fetched from the participant on every
 * call.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class RemovePropSubOperation implements IComplexSubOperation {

	private final ContainerParticipant container;
	/**
	 * Cloned before removal; undo only ever inserts clones of this copy, so every undo starts from
	 * the same saved state.
	 */
	private final GProp<?> savedProp;
	/**
	 * Set to -1 when the parent does not use prop indexes, and passed unchanged to insertProp on
	 * undo.
	 */
	private final int propIndex;
	
	
	RemovePropSubOperation(ContainerParticipant container,GProp<?> toRemove) throws PropException {
		PropCnr parent = container.getPropCnr();
		this.container = container;
		try {
			this.savedProp = toRemove.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new PropException(parent,"Failed clone of "+toRemove,cnse);
		}
		this.propIndex = parent.usesPropIndex() ? toRemove.getPropIndex() : -1;
		
		// Creating the object performs the edit, so the clone and the index must be read before
		// this removal.
		parent.removeProp(toRemove);
	}
	
	

	@Override
	public void undo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		/* an existing prop of the same class is removed before the saved one is inserted again */
		GProp<?> existing = parent.getProp(savedProp.getPropAtom());
		if (existing != null) {
			// A prop with the same atom but a different class ends the undo with an exception
			// before anything in the container has changed.
			if (savedProp.getClass().equals(existing.getClass())) {
				parent.removeProp(existing);
			}
			else throw new PropException(parent,"Failed undo 'Remove Property' operation: property to insert already present of different class, insert class = '"+savedProp.getClass().getName()+"', existing = '"+existing.getClass().getName()+"', parent = "+parent);
		}
		try {
			// Inserting a clone keeps savedProp detached from the container, so later undo calls
			// can clone it again.
			GProp<?> cloned = savedProp.clone();
			parent.insertProp(cloned,propIndex);
		} catch (CloneNotSupportedException cnse) {
			throw new PropException(parent,"Failed creating clone of "+savedProp+": "+cnse);
		}
	}
	

	@Override
	public void redo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		// Removes by atom rather than by instance, because the instance now in the container is
		// the clone inserted by undo.
		parent.removeProp(savedProp.getPropAtom());
	}


	@Override
	public String toString() {
		return "RemovePropSubOperation: container = "+container+", property = "+savedProp+", index = "+propIndex;
	}
	

}
