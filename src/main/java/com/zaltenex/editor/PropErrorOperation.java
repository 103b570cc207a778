/*
 * An undoable operation that sets or removes one named error on a property, keeping both the new
 * error and the error that was there when the operation was built. The property is not held
 * directly; each can-check, execute, redo and undo looks it up again by reference name from the
 * root container. If that lookup fails, apply returns an error status and changes nothing. A null
 * error item means "remove the error" on both the do and undo paths.
 */
package com.zaltenex.editor;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An operation which manages the action "error in property"
 */
class PropErrorOperation extends AbstractOperation {
	private final PropCnr root;
	private final String referencePropName;
	private final String propName;
	private final IPropErrorItem newError;
	private final IPropErrorItem oldError;
	private final IPropUndoRedo undoRedo;

	PropErrorOperation(String label, GProp<?> gProp, String propName, IPropErrorItem newError, IPropUndoRedo undoRedo) {

		// We just set a label
		super(label);
		// The root and reference name are kept instead of the GProp, so a property object that is
		// replaced later can still be found by name.
		this.root = gProp.getRootParent();
		this.referencePropName = gProp.getReferencePropName();
		this.undoRedo = undoRedo;
		this.propName = propName;
		this.newError = newError;
		// The prior error is read at construction, not at execute time, so the operation should be
		// built just before it runs; null here makes undo remove the error.
		this.oldError = gProp.getPropError(propName);
	}

	public boolean canExecute() {

		// Execution, redo and undo are all allowed only while the reference name still resolves to
		// a property under the root.
		GProp<?> gProp = root.getPropFromReference(referencePropName);
		if (gProp != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canRedo() {

		return canExecute();
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		return apply(newError);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		return apply(newError);
	}

	/**
	 * Shared by execute, redo and undo, which differ only in which stored item they pass.
	 */
	private IStatus apply(IPropErrorItem detail) {

		GProp<?> gProp = root.getPropFromReference(referencePropName);
		if (gProp == null) {
			return new Status(IStatus.ERROR, "com.zaltenex", "Target property for " + getLabel() + " Operation is not found");
		}

		// A null item, such as oldError when the property had no error, removes the error named by
		// propName.
		if (detail == null) {
			gProp.removePropError(propName);
		}
		else {
			// The result of clone() is added, not the stored item, so the same stored item can be
			// applied again on each redo.
			gProp.addPropError(detail.clone());
		}

		// Refresh the undo/redo states
		undoRedo.updateStates();

		return Status.OK_STATUS;
	}

	@Override
	public boolean canUndo() {

		return canExecute();
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		// Restores the state captured in the constructor: the earlier error is put back, or, if
		// there was none, the error is removed.
		return apply(oldError);
	}
}
