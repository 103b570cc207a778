/*
 * Records a reordering of the children of a nested container, which is found by its atom inside
 * the participant's container. The constructor saves the current index order and applies the new
 * one. Undo and redo look the nested container up again and apply the saved old or new order. The
 * canUndo check, which canRedo reuses, confirms the container still exists and still holds every
 * atom of the old order.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.Arrays;
import java.util.Set;

class ReorderPropsSubOperation implements IComplexSubOperation {

	private final ContainerParticipant container;
	private final Atom containerName;
	private final Atom[] oldOrder;
	private final Atom[] newOrder;
	
	
	
	public ReorderPropsSubOperation(ContainerParticipant container,PropCnr cnr,Atom[] newOrder) throws PropException {
		this.container = container;
		this.containerName = cnr.getPropAtom();
		// Read before reorderProps so that it holds the order from before the edit.
		this.oldOrder = cnr.getPropIndexes();
		this.newOrder = newOrder;
		
		cnr.reorderProps(newOrder);
	}
	
	
	
	
	@Override
	public boolean canUndo(ComplexOperation complexOperation) throws PropException {
		/* propcnr must still exist, its old order must not contain indexes of properties no longer available */
		GProp<?> prop = container.getPropCnr().getProp(this.containerName);
		if (prop == null) return false;
		if (prop instanceof PropCnr cnr) {
			Atom[] currentIndexes = cnr.getPropIndexes();
			// A subset test, so children added since are allowed: current {a,b,c,d} against old
			// {a,b,c} passes, but it fails once c has been removed. Set.of throws on duplicate or
			// null atoms.
			return Set.of(currentIndexes).containsAll(Set.of(this.oldOrder));
		}
		else return false;
	}

	

	@Override
	public boolean canRedo(ComplexOperation complexOperation) throws PropException {
		// Redo is gated by the same old-order check, not by a check on the new order.
		return this.canUndo(complexOperation);
	}




	@Override
	public void undo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		GProp<?> prop = parent.getProp(this.containerName);
		if (prop == null) {
			throw new PropException(parent,"Cannot find property "+this.containerName);
		}
		if (prop instanceof PropCnr cnr) {
			cnr.reorderProps(this.oldOrder);
		}
		else throw new PropException(prop,"Property not PropCnr, cannot reorder");
	}




	@Override
	public void redo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		GProp<?> prop = parent.getProp(this.containerName);
		if (prop == null) {
			throw new PropException(parent,"Cannot find property "+this.containerName);
		}
		if (prop instanceof PropCnr cnr) {
			cnr.reorderProps(this.newOrder);
		}
		else throw new PropException(prop,"Property not PropCnr, cannot reorder");
	}




	@Override
	public String toString() {
		return "ReorderPropsSubOperation: container = "+container+", container name = "+containerName+", old order = "+Arrays.toString(oldOrder)+", new order = "+Arrays.toString(newOrder);
	}

}
