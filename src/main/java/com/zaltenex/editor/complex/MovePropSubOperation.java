/*
 * Moves a property from one participant's container to another's, optionally renaming it, and
 * records the old and new atoms and indexes. Undo moves it back and redo repeats the move. Both
 * find the property by atom in the container resolved from the participant's path.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class MovePropSubOperation implements IComplexSubOperation {
	
	private final Atom oldAtom;
	private final Atom newAtom;
	private final ContainerParticipant fromCP;
	private final ContainerParticipant toCP;
	private final int fromIndex;
	private final int toIndex;
	

	MovePropSubOperation(ContainerParticipant fromCP, ContainerParticipant toCP, GProp<?> p, Atom newAtom, int index) throws PropException {
			
		// Record container sub paths
		PropCnr fromPC = p.getParent();
		PropCnr toPC = toCP.getPropCnr();
		
		// Create reverse operation
		this.oldAtom = p.getPropAtom();
		// A null new atom means the name stays, so undo and redo look the property up under the
		// old atom.
		this.newAtom = newAtom != null ? newAtom : oldAtom;
		this.fromCP = fromCP;
		this.toCP = toCP;

		// Check from and to indexes (destination can be ignored if property doesn't use property based indexing)
		this.toIndex = toPC.usesPropIndex() ? index : -1;
		this.fromIndex = fromPC.usesPropIndex() ? p.getPropIndex() : -1;

		// Perform the move operation on the specific container
		p.moveProp(toPC, newAtom, toIndex);
	}

	@Override
	public void undo(ComplexOperation co) throws PropException {
		PropCnr fromCnr = fromCP.getPropCnr();
		PropCnr toCnr = toCP.getPropCnr();
		// Undo finds the property under its new atom in the target, then moves it back under the
		// old atom at its recorded index. It throws if the property is absent.
		GProp<?> p = toCnr.getProp(newAtom);
		if (p != null) {
			p.moveProp(fromCnr, oldAtom, fromIndex);
		} else {
			throw new PropException((GProp<?>) toCnr, "Property " + newAtom.getAtomName() + " not found in " + toCnr);
		}
	}

	@Override
	public void redo(ComplexOperation co) throws PropException {
		PropCnr fromCnr = fromCP.getPropCnr();
		PropCnr toCnr = toCP.getPropCnr();
		// Redo mirrors undo: it finds the property by its old atom in the source and moves it
		// under the new atom to the target index.
		GProp<?> p = fromCnr.getProp(oldAtom);
		if (p != null) {
			p.moveProp(toCnr, newAtom, toIndex);
		} else {
			throw new PropException((GProp<?>) fromCnr, "Property " + oldAtom.getAtomName() + " not found in " + fromCnr);
		}		
	}
	
	@Override
	public String toString() {
		return "MovePropSubOperation: containerFrom = " + fromCP
				+ ", containerTo = " + toCP
				+ ", old atom = " + oldAtom
				+ ", new atom = " + newAtom
				+ ", fromIndex = " + fromIndex
				+ ", toIndex = " + toIndex;
	}
}
