package com.zaltenex.editor;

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
 * Undoable operation that sets new values on a set of properties.
 */
class PropChangeOperation extends AbstractOperation {
	/** The new values. */
	private final Object[] newValues;
	
	/** The old values. */
	private final Object[] oldValues;
	
	/** The prop paths. */
	private final String[] propPaths;
	
	/** The prop root. */
	private final PropCnr propRoot;
	
	/** The undo redo. */
	private final IPropUndoRedo undoRedo;

	/**
	 * Instantiates a new prop change operation.
	 *
	 * @param actionLabel the action label
	 * @param props the props
	 * @param newValues the new values
	 * @param undoRedo the undo redo
	 */
	PropChangeOperation(String actionLabel, GProp<?>[] props, Object[] newValues, IPropUndoRedo undoRedo) {
		// Requires at least one prop; an empty array fails on props[0], and all props are assumed
		// to share this root.
		super(actionLabel);
		this.newValues = newValues;
		this.undoRedo = undoRedo;
		int size = props.length;
		propRoot = props[0].getRootParent();
		propPaths = new String[size];
		// Save the property paths so we can safely undo/redo on changed
		// properties
		for (int i = size; --i >= 0;) {
			propPaths[i] = props[i].getFullPropName();
		}
		// Remember the old property values so that we can undo changes
		oldValues = new Object[size];
		// Old values are captured at construction, so the operation must be built before the props
		// are changed.
		for (int i = size; --i >= 0;) {
			oldValues[i] = props[i].getPropValue();
		}
	}

	/**
	 * Can execute.
	 *
	 * @return true, if successful
	 */
	public boolean canExecute() {
		return isWritable();
	}

	/**
	 * Can redo.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean canRedo() {
		return isWritable();
	}

	/**
	 * Can undo.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean canUndo() {
		return isWritable();
	}

	/**
	 * Checks if is writable.
	 *
	 * @return true, if is writable
	 */
	private boolean isWritable() {
		// Any missing, detached or read-only prop disables execute, undo and redo for the whole
		// operation.
		for (int i = propPaths.length; --i >= 0;) {
			GProp<?> prop = propRoot.getPropFromPath(propPaths[i]);
			if (prop == null)
				return false;
			if (prop.getParent() == null || prop.isPropReadOnly())
				return false;
		}
		return true;
	}

	/**
	 * Execute.
	 *
	 * @param monitor the monitor
	 * @param info the info
	 * @return the i status
	 * @throws ExecutionException the execution exception
	 */
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return applyValues(newValues);
	}

	/**
	 * Redo.
	 *
	 * @param monitor the monitor
	 * @param info the info
	 * @return the i status
	 * @throws ExecutionException the execution exception
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return applyValues(newValues);
	}

	/**
	 * Undo.
	 *
	 * @param monitor the monitor
	 * @param info the info
	 * @return the i status
	 * @throws ExecutionException the execution exception
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return applyValues(oldValues);
	}

	/**
	 * Apply values.
	 *
	 * @param values the values
	 * @return the i status
	 */
	private IStatus applyValues(Object[] values) {
		int noProps = propPaths.length;
		// All props are checked before any is set, so a missing or read-only prop leaves every
		// value untouched.
		for (int i = noProps; --i >= 0;) {
			GProp<?> prop = propRoot.getPropFromPath(propPaths[i]);
			if (prop == null) {
				return new Status(IStatus.ERROR, "com.zaltenex",
						"Property " + propPaths[i] + " in " + getLabel() + " Operation is not found");
			}
			if (prop.getParent() == null) {
				return new Status(IStatus.ERROR, "com.zaltenex",
						"Parent property for property " + prop + " in " + getLabel() + " Operation is not found");
			}
			if (prop.isPropReadOnly()) {
				return new Status(IStatus.ERROR, "com.zaltenex",
						"Property " + prop + " is Read-Only in " + getLabel() + " Operation");
			}
		}
		// Index i in values must match propPaths[i]; a PropException partway leaves earlier props
		// already changed.
		for (int i = 0; i < noProps; i++) {
			GProp prop = propRoot.getPropFromPath(propPaths[i]);
			try {
				prop.setPropValue(values[i]);
			} catch (PropException e) {
				return new Status(IStatus.ERROR, "com.zaltenex", "Failed setting property value to " + prop, e);
			}
		}
		// Listeners are told of the new undo/redo states only after every value has been set.
		undoRedo.updateStates();
		return Status.OK_STATUS;
	}
}
