package com.zaltenex.editor.complex;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Groups property edits on several containers into one undoable step; each sub-operation applies
 * its change when it is created, so execute only restores selection.
 */
public class ComplexOperation extends AbstractOperation implements IComplexOperation {

	// The globally set complex operation (see setGlobal / unsetGlobal)
	private static ComplexOperation current;

	// List of all container participants (Key = container path)
	private final LinkedHashMap<String, ContainerParticipant> participants = new LinkedHashMap<>();

	// List of property operations
	private final ArrayList<IComplexSubOperation> subOperations = new ArrayList<>();

	/**
	 * Used on undo and redo without a null check, so an operation built with a null undoRedo fails
	 * there.
	 */
	private final IPropUndoRedo undoRedo;
	private final IComplexOperationSelection operationSelection;
	private List<ContainerSelection> selectionBefore;
	private List<ContainerSelection> selectionAfter;
	private StructuredViewer viewer;

	// Return the global defined complex operation (may be null)
	public ComplexOperation getGlobal() {
		// Reads the static field without locking, unlike setGlobal and unsetGlobal.
		return current;
	}

	// Create a Complex Operation with a name and the undo redo interface used to support refreshes after undo/redo
	public ComplexOperation(String label, IComplexOperationSelection operationSelection, IPropUndoRedo undoRedo) {
		super(label);
		this.operationSelection = operationSelection;
		this.undoRedo = undoRedo;
		if (undoRedo != null) {
			// The viewer is only a fallback for applying selection when no usable
			// operationSelection is given.
			this.viewer = PropHelper.viewerContainingAllProperties(undoRedo.getTargetViewer(), null, null);
			this.addContext((IUndoContext) undoRedo.getUndoContext());
		}
		if (operationSelection != null && operationSelection.isReturningSelectionBeforeOperation()) {
			ContainerSelection[] selectionBefore = operationSelection.getSelectionBefore(this);
			// An empty selection array is kept as null, so undo then leaves the selection
			// unchanged.
			if (selectionBefore != null && selectionBefore.length > 0) this.selectionBefore = Arrays.asList(selectionBefore);
		}
	}

	// Set selection before operation (for null array handling)
	public void setSelectionBefore(ContainerSelection[] selectionBefore) {
		// Unlike the constructor, an empty array is stored as an empty list, so undo applies an
		// empty selection.
		this.selectionBefore = selectionBefore != null ? Arrays.asList(selectionBefore) : null;
	}

	// Set selection after operation (for null array handling)
	public void setSelectionAfter(ContainerSelection[] selectionAfter) {
		this.selectionAfter = selectionAfter != null ? Arrays.asList(selectionAfter) : null;
	}

	/** Create a Complex Set operation */
	@Override
	public void setPropValue(GProp<?> prop, Object value) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		try {
			addOperation(new SetPropValueSubOperation(cp, prop, value));
		} catch (PropException e) {
			ILog.SEVERE(ComplexOperation.class, "Failed setPropValue", "Property = " + prop, "newValue = " + value, e);
		}
	}

	/** Create a Complex Add operation */
	@Override
	public void addProp(PropCnr container, GProp<?> prop) {
		// An index of -1 is passed on to the container's insertProp, which treats it as appending.
		insertProp(container, prop, -1);
	}

	/** Create a Complex Insert operation */
	@Override
	public void insertProp(PropCnr container, GProp<?> atprop, int index) {
		ContainerParticipant cp = getContainerParticipant(container);
		try {
			addOperation(new InsertPropSubOperation(cp, atprop, index));
		} catch (PropException e) {
			ILog.SEVERE(ComplexOperation.class, "Failed insertProp", "Parent = " + container, "Property = " + atprop, "Index = " + index, e);
		}
	}

	/** Create a Complex Remove operation */
	@Override
	public void removeProp(GProp<?> prop) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		try {
			// Disable undo awaiting states including subtree
			clearSubtreeState(prop);
			addOperation(new RemovePropSubOperation(cp, prop));
		} catch (PropException e) {
			ILog.SEVERE(ComplexOperation.class, "Failed removeProp", "Parent = " + parent, "Property = " + prop, e);
		}
	}

	/** Create a Complex Rename operation */
	@Override
	public void renameProp(GProp<?> prop, Atom newName) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		try {
			addOperation(new RenamePropSubOperation(cp, prop, newName));
		} catch (PropException e) {
			ILog.SEVERE(ComplexOperation.class, "Failed renameProp", "Parent = " + parent, "Property = " + prop, "Old name = " + prop.getPropAtom(), "New name = " + newName, e);
		}
	}

	/** Create a Complex Property Error operation */
	@Override
	public void setPropError(GProp<?> prop, PropError newError) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		// Not wrapped in try: the error sub-operation constructors declare no PropException.
		addOperation(new PropErrorSubOperation(cp, prop, newError));
	}

	/** Create a Complex Add Property Error item operation */
	@Override
	public void addPropError(GProp<?> prop, IPropErrorItem newErrorItem) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		addOperation(new PropErrorItemSubOperation(cp, prop, newErrorItem.getID(), newErrorItem));
	}

	/** Create a Complex Remove Property Error item operation */
	@Override
	public void removePropError(GProp<?> prop, String errorID) {
		PropCnr parent = prop.getParent();
		ContainerParticipant cp = getContainerParticipant(parent);
		addOperation(new PropErrorItemSubOperation(cp, prop, errorID, null));
	}

	/** Create a Complex Move operation */
	@Override
	public void moveProp(GProp<?> prop, PropCnr toContainer, Atom newName, int index) {

		// Get old and new container and tell tracking list of changes
		PropCnr fromContainer = prop.getParent();
		ContainerParticipant fromCP = getContainerParticipant(fromContainer);
		ContainerParticipant toCP = getContainerParticipant(toContainer);
		try {
			// Disable undo awaiting states including subtree
			clearSubtreeState(prop);
			addOperation(new MovePropSubOperation(fromCP, toCP, prop, newName, index));
		} catch (PropException e) {
			ILog.SEVERE(ComplexOperation.class, "Failed moveProp",
						"Parent = " + fromContainer,
						"Property = " + prop,
						"To container = " + toContainer, e);
		}
	}

	/** Create a Complex Reorder operation */
	@Override
	public void reorderProps(PropCnr pc, Atom[] order) {
		try {
			// The participant is the parent of pc, not pc itself, so the consistency check covers
			// the container that holds pc.
			PropCnr parent = pc.getParent();
			ContainerParticipant cp = getContainerParticipant(parent);
			addOperation(new ReorderPropsSubOperation(cp, pc, order));
		} catch (PropException e) {
			// The exception is not passed to the log here, unlike the other operations.
			ILog.SEVERE(ComplexOperation.class, "Failed reorderProps", "Container = " + pc, "order = " + Arrays.toString(order));
		}
	}

	@Override
	public boolean hasPerformedAnOperation() {
		// Null entries added through addOperation also count as a performed operation.
		return ! subOperations.isEmpty();
	}

	// Disable undo awaiting state from this property and below
	private void clearSubtreeState(GProp<?> prop) {
		// Only containers can have participants below them, so plain properties have nothing to
		// clear.
		if (! (prop instanceof PropCnr)) return;
		String path = prop.getFullPropName();
		// The trailing slash keeps a sibling such as "a/bc" from matching the prefix of "a/b".
		String subPrefix = path + "/";
		for (Map.Entry<String, ContainerParticipant> e : participants.entrySet()) {
			String key = e.getKey();
			// If this or subtree clear state
			if (key.equals(path) || key.startsWith(subPrefix)) {
				ContainerParticipant cp = e.getValue();
				cp.resetUndoPending();
			}
		}
	}

	// Retrieve the participant (create if it doesn't exist)
	public ContainerParticipant getContainerParticipant(PropCnr container) {

		// Participants are keyed by full path, so two calls for the same container share one
		// participant and one snapshot.
		String path = container.getFullPropName();
		ContainerParticipant cp = participants.get(path);
		if (cp == null) {
			cp = new ContainerParticipant(container, path);
			participants.put(path, cp);
		}

		// Add this exact operation (complex not per-se the participant) to the context container
		PropHelper.addUndoContext((GProp<?>) container, this);

		return cp;
	}

	// Create new container selection
	public ContainerSelection newContainerSelection(GProp<?> prop) {
		return newContainerSelection(prop.getParent(), prop.getPropAtom());
	}

	// Create new container selection
	public ContainerSelection newContainerSelection(PropCnr container, Atom propAtom) {
		ContainerParticipant participant = getContainerParticipant(container);
		return new ContainerSelection(participant, propAtom);
	}

	/** Add a sub operation */
	public void addOperation(IComplexSubOperation subOperation) {
		// Sub-operations run in this order on redo and in reverse order on undo.
		subOperations.add(subOperation);
	}

	// Check container consistency before any undo/redo operation is performed
	// This is required because the target container state has to be same as it was when the operations
	// were logged for restore to work correctly
	private String findContainerConflict(boolean checkUndo) {
		String conflict = null;
		for (ContainerParticipant cp : participants.values()) {
			// Stops at the first conflict; the rest are not checked.
			conflict = cp.checkConsistency(checkUndo);
			if (conflict != null) break;
		}
		return conflict;
	}

	//
	// Execute, Undo and Redo support
	//

	// Apply selection
	private void applySelection(List<ContainerSelection> selection) {
		ArrayList<GProp<?>> props = new ArrayList<>();
		for (ContainerSelection cs : selection) {
			GProp<?> prop = cs.getItem();
			// Items no longer found are left out, so the applied selection may be smaller than
			// recorded.
			if (prop != null) props.add(prop);
		}
		GProp<?>[] selProps = props.toArray(new GProp[props.size()]);
		// Prefers the caller's selection handler while its GUI is alive, otherwise falls back to
		// the viewer.
		if (operationSelection != null && ! operationSelection.isDisposed()) {
			operationSelection.doComplexOperationSelection(selProps);
		} else if (viewer != null) {
			PropHelper.setSelection(viewer, PropHelper.getDesignerProps(selProps));
		}
	}

	/*
	 * Return if operation can be attempted
	 */
	@Override
	public boolean canExecute() {
		return true;
	}

	/*
	 * Execute is a direct side effect of property operations so no need to have any impact in the complex operation here.
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		// Apply selection if any
		if (selectionAfter != null) applySelection(selectionAfter);

		return Status.OK_STATUS;
	}

	/*
	 * Return if operation can be attempted
	 */
	@Override
	public boolean canRedo() {

		// Check consistency
		if (findContainerConflict(false) != null) return false;

		// Iterate to check each individual operation
		try {
			for (IComplexSubOperation subOperation : subOperations) {
				// A PropException thrown by any check makes the whole operation unavailable, the
				// same as a false result.
				if (subOperation != null && ! subOperation.canRedo(this)) return false;
			}
		} catch (PropException e) {
			return false;
		}

		return true;
	}

	/*
	 * Apply the effects of the complex operation again
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		// Redo all sub-operations in order
		for (IComplexSubOperation subOperation : subOperations) {
			if (subOperation != null) {
				try {
					subOperation.redo(this);
				} catch (PropException e) {
					String msg = "Failed redo sub-operation: " + subOperation;
					ILog.SEVERE(ComplexOperation.class, msg, e);
					// Sub-operations already redone stay applied; the remaining ones and the
					// reordering are skipped.
					return Activator.createErrorStatus(msg, e);
				}
			}
		}

		// Iterate all containers to apply post redo reordering
		for (ContainerParticipant cp : participants.values()) {
			try {
				// Reordering runs after all sub-operations so that the final order is not
				// disturbed by later inserts or moves.
				cp.redoReorder();
			} catch (PropException e) {
				String msg = "Failed post redo reordering: " + cp;
				ILog.SEVERE(ComplexOperation.class, msg, e);
				return Activator.createErrorStatus(msg, e);
			}
		}

		// Tell undo/redo about the new change to its state
		this.undoRedo.updateStates();

		// Apply selection if any
		if (selectionAfter != null) applySelection(selectionAfter);

		return Status.OK_STATUS;
	}

	/*
	 * Return if operation can be attempted
	 */
	@Override
	public boolean canUndo() {

		// Check consistency first
		if (findContainerConflict(true) != null) return false;

		// Check individual specific operations
		try {
			for (IComplexSubOperation subOperation : subOperations) {
				if (subOperation != null && ! subOperation.canUndo(this)) return false;
			}
		} catch (PropException e) {
			return false;
		}

		return true;
	}

	/*
	 * Apply the opposite effects of the complex operation
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		// Undo all sub-operations (reverse order to support interdependencies)
		int index = subOperations.size();
		// Reverse order lets each undo see the state its own redo produced, for example a move
		// undone before the insert it depended on.
		while (--index >= 0) {
			IComplexSubOperation subOperation = subOperations.get(index);
			if (subOperation != null) {
				try {
					subOperation.undo(this);
				} catch (PropException e) {
					String msg = "Failed undo sub-operation (" + index + " of " + subOperations.size() + "): " + subOperation;
					ILog.SEVERE(ComplexOperation.class, msg, e);
					// Sub-operations with a higher index are already undone, the rest are not.
					return Activator.createErrorStatus(msg, e);
				}
			}
		}

		// Iterate all containers to apply post undo reordering
		for (ContainerParticipant cp : participants.values()) {
			try {
				cp.undoReorder();
			} catch (PropException e) {
				String msg = "Failed post undo reordering: " + cp;
				ILog.SEVERE(ComplexOperation.class, msg, e);
				return Activator.createErrorStatus(msg, e);
			}
		}

		// Tell undo/redo about the new change to its state
		this.undoRedo.updateStates();

		// Apply selection if any
		if (selectionBefore != null) applySelection(selectionBefore);

		return Status.OK_STATUS;
	}

	/** Set the global operation (returns true if there was nothing set previously) */
	public boolean setGlobal() {
		synchronized(ComplexOperation.class) {
			boolean ok = current == null;
			// Always replaces the current operation, even when another one was set; the result
			// only reports whether the slot was empty.
			current = this;
			return ok;
		}
	}

	/*
	 * Unset global operation if this is the global one (returns true if it was)
	 */
	public boolean unsetGlobal() {
		synchronized(ComplexOperation.class) {
			boolean ok = current == this;
			// Only the owner can clear the slot, so a stale operation cannot remove a newer one.
			if (ok) current = null;
			return ok;
		}
	}

}
