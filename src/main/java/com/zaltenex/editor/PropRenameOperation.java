/*
 * Undoable rename of a property within its parent container. The constructor records the root
 * container, the parent's full path and both atoms. Every can-check and every execute, redo or
 * undo resolves the parent again from that path, so each step works on whatever container the path
 * currently finds. Undo runs the same rename with the atoms swapped, and each successful step asks
 * IPropUndoRedo to update its states.
 */
package com.zaltenex.editor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A rename property operation with undo/redo support. The parent is looked up
 * by its path from the root for each step.
 */
@SuppressWarnings("javadoc")
class PropRenameOperation extends AbstractOperation {
	
	private final PropCnr rootContainer;
	private final String parentPath;
	private final Atom currentAtom; 
	private Atom newAtom;
	private final IPropUndoRedo undoRedo;
	
	PropRenameOperation(GProp<?> prop, Atom newAtom, IPropUndoRedo undoRedo) {
		super("Edit Name");
		PropCnr parent = prop.getParent();
		this.rootContainer = parent.getRootParent();
		this.parentPath = parent.getFullPropName();
		this.newAtom = newAtom;
		this.currentAtom = prop.getPropAtom();
		this.undoRedo = undoRedo;
	}
	
	@Override
	public boolean canExecute() {
		return canRename(currentAtom, newAtom);
	}

	@Override
	public boolean canRedo() {
		return canRename(currentAtom, newAtom);
	}

	@Override
	public boolean canUndo() {
		// The atoms are swapped: after renaming "a" to "b", undo needs "b" present and "a" free in
		// the parent.
		return canRename(newAtom, currentAtom);
	}
	
	/**
	 * Requires the parent path to resolve to a container that holds from and does not already hold
	 * to, with from differing from to.
	 */
	private boolean canRename(Atom from, Atom to) {
		Object o = this.rootContainer.getPropFromPath(parentPath);
		if (!(o instanceof PropCnr)) {
			// Not Found or invalid value
			return false;
		}
		
		PropCnr parentPropCnr = (PropCnr) o;
		if (parentPropCnr.getProp(from) == null) {
			// Property to rename not found
			return false;
		}
		
		if (from.equals(to)) {
			// Do not do this.
			return false;
		}
		if (parentPropCnr.getProp(to) != null) {
			// Property already exists.
			return false;
		}
		return true;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return renameProp(currentAtom, newAtom);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return renameProp(currentAtom, newAtom);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return renameProp(newAtom, currentAtom);
	}
	
	private IStatus renameProp(Atom from, Atom to) {
		Object o = this.rootContainer.getPropFromPath(parentPath);
		if (!(o instanceof PropCnr)) {
			return new Status(IStatus.ERROR, "com.zaltenex",
					"Parent property " + parentPath + " in Rename Operation is not found");
		}

		PropCnr parentPropCnr = (PropCnr) o;
		GProp<?> prop = parentPropCnr.getProp(from);
		if (prop == null) {
			return new Status(IStatus.ERROR, "com.zaltenex",
					"Property " + from + " in parent " + parentPath + " in Rename Operation is not found");
		}
		// Unlike canRename, equal atoms are not an error here: no rename happens, but the states
		// are still updated and OK is returned.
		if (!from.equals(to)) {
			if (parentPropCnr.getProp(to) != null) {
				return new Status(IStatus.ERROR, "com.zaltenex",
						"Property name " + to + " is already present in parent "
								+ parentPath + " for Rename Operation");
			}
			try {
				// A PropException from the rename becomes an ERROR status carrying the exception,
				// and updateStates is then not called.
				prop.renameProp(to);
			} catch (PropException e) {
				return new Status(IStatus.ERROR, "com.zaltenex",
						"Failed renaming property " + prop + " to " + to, e);
			}
		}
		undoRedo.updateStates();
		return Status.OK_STATUS; 
	}

}
