/*
 * An undoable operation that turns one of two extends flags on a property on or off, with kind
 * choosing the flag and enabled giving the value. Like the error operation, it finds the property
 * again by reference name from the root container on every check and apply, and it returns an
 * error status when the property is gone. Execute and redo write enabled, and undo writes its
 * negation.
 */
package com.zaltenex.editor;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An operation which sets or clears the "extends private" or
 * "extends final" state of a property.
 */
class PropExtendsOperation extends AbstractOperation {
	private final PropCnr root;
	private final String referencePropName;
	/**
	 * Only the value 8 is tested; every other value selects the final flag.
	 */
	private final int kind;
	private final boolean enabled;
	private final IPropUndoRedo undoRedo;

	PropExtendsOperation(String label, GProp<?> gProp, int kind, boolean enabled, IPropUndoRedo undoRedo) {

		// We just set a label
		super(label);
		this.root = gProp.getRootParent();
		this.referencePropName = gProp.getReferencePropName();
		this.kind = kind;
		this.enabled = enabled;
		this.undoRedo = undoRedo;
	}

	/**
	 * Returns true only while the reference name still resolves; canRedo and canUndo both use this
	 * check.
	 */
	public boolean canExecute() {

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

		return apply(enabled);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		return apply(enabled);
	}

	/**
	 * Looks up the property, sets the chosen flag to updateValue, then refreshes the undo/redo
	 * states.
	 */
	private IStatus apply(boolean updateValue) {

		GProp<?> gProp = root.getPropFromReference(referencePropName);
		if (gProp == null) {
			return new Status(IStatus.ERROR, "com.zaltenex", "Target property for " + getLabel() + " Operation is not found");
		}
		// Kind 8 is "extends private", anything else is "extends final"
		if (kind == 8) {
			gProp.setPropExtendsPrivate(updateValue);
		}
		else {
			gProp.setPropExtendsFinal(updateValue);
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

		// Undo writes the opposite of enabled rather than a value saved before execute, so it
		// assumes the flag held !enabled beforehand.
		return apply(!enabled);
	}
}
