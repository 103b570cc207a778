/*
 * Records a property rename as an undoable step. The constructor captures the current atom and
 * renames the property at once. Undo looks the prop up under the new atom and restores the old
 * one, and redo does the reverse. Both lookups use the participant's current container and throw
 * when the expected name is missing.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

class RenamePropSubOperation implements IComplexSubOperation {

	private final ContainerParticipant container;
	private final Atom oldName;
	private final Atom newName;
	
	
	public RenamePropSubOperation(ContainerParticipant container,GProp<?> propToRename,Atom newName) throws PropException {
		this.container = container;
		this.oldName = propToRename.getPropAtom();
		this.newName = newName;
		
		// The rename is applied during construction, after oldName has been read.
		propToRename.renameProp(newName);
	}
	


	@Override
	public void undo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		GProp<?> prop = parent.getProp(this.newName);
		if (prop == null) {
			throw new PropException(parent,"Cannot find property "+this.newName);
		}
		prop.renameProp(this.oldName);
	}



	@Override
	public void redo(ComplexOperation complexOperation) throws PropException {
		PropCnr parent = container.getPropCnr();
		GProp<?> prop = parent.getProp(this.oldName);
		if (prop == null) {
			throw new PropException(parent,"Cannot find property "+this.oldName);
		}
		prop.renameProp(this.newName);
	}


	@Override
	public String toString() {
		return "RenamePropSubOperation: container = "+container+", oldName = "+oldName+", newName = "+newName;
	}
	

}
