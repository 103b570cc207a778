/*
 * Groups the undoable operations that other code adds to the workbench operation history while a
 * transaction is open, so they can later be committed as one undo step or rolled back. A static
 * history listener, installed when the first transaction is created and removed when the last one
 * ends, moves each newly added operation out of the history into the newest open transaction on a
 * shared stack. Transactions must be ended by commit or rollback in reverse order of creation. On
 * commit the captured operations go back into the history, alone or wrapped in this transaction,
 * whose undo and redo replay them in order.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.galvedor.ILog;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * Used to capture one or more undo operations in a transaction.
 * And is useful for rollback to undo the operations if it's deemed necessary,
 * otherwise it commits.
 *
 */
public class UndoTransaction extends AbstractOperation {
	/**
	 * Empty replacement passed to replaceOperation so the captured operation is taken out of the
	 * history.
	 */
	private static final IUndoableOperation[] NO_OPERATIONS = new IUndoableOperation[0];
	/**
	 * Open transactions, newest last; the listener always feeds the last one.
	 */
	private static final ArrayDeque<UndoTransaction> transactionStack = new ArrayDeque<>();
	private static final IOperationHistoryListener historyListener = new IOperationHistoryListener() {

		@Override
		public void historyNotification(OperationHistoryEvent event) {
			// Only additions are captured; when a nested transaction commits, its add lands here
			// too and goes into the enclosing transaction.
			if (event.getEventType() == OperationHistoryEvent.OPERATION_ADDED) {
				final IUndoableOperation operation = event.getOperation();
				transactionStack.getLast().operations.add(operation);
				event.getHistory().replaceOperation(operation, NO_OPERATIONS);
			}
		}
	};

	private final IOperationHistory operationHistory;
	private final ArrayList<IUndoableOperation> operations = new ArrayList<>();
	/**
	 * Set by the first commit or rollback so any later call returns at once.
	 */
	private boolean finished;

	/**
	 * Constructor
	 *
	 * @param label
	 * @param undoContext
	 */
	public UndoTransaction(String label, IUndoContext undoContext) {
		super(label);
		addContext(undoContext);

		operationHistory = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();

		if (transactionStack.isEmpty()) {
			// Install listener to capture operations first time through
			operationHistory.addOperationHistoryListener(historyListener);
		}
		transactionStack.addLast(this);
	}

	/**
	 * Rollback the transaction, roll back all recorded operations.
	 *
	 * @param shell the UI shell
	 * @param inWorkbench true if operations should be undone in workspace
	 * @return true if operations were rolled back successfully or false if failed (if there was a problem)
	 */
	public boolean rollback(Shell shell, boolean inWorkbench) {
		// A second call after commit or rollback does nothing and reports success.
		if (finished) {
			return true;
		}
		finished = true;
		// Transactions must end newest first; ending an outer one while an inner one is still open
		// throws InternalError.
		if (transactionStack.removeLast() != this) {
			throw new InternalError("Wrong call order to rollback transaction");
		}
		if (transactionStack.isEmpty()) {
			// Last undo transaction has ended, cleanup
			operationHistory.removeOperationHistoryListener(historyListener);
		}
		boolean result = true;
		// With inWorkbench false nothing is undone and the captured operations are not put back
		// into the history.
		if (inWorkbench) {
			try {
				// Undoes newest first inside one workspace operation with AVOID_UPDATE, disposing
				// and removing each undone operation; the first failure throws CoreException and
				// stops the loop. For A, B, C with B failing, C is undone and removed while A and
				// B remain.
				ResourcesPlugin.getWorkspace().run(monitor -> {
					try {
						final IAdaptable info = WorkspaceUndoUtil.getUIInfoAdapter(shell);
						int undones = operations.size();
						while (--undones >= 0) {
							final IUndoableOperation op = operations.get(undones);
							IStatus status = op.canUndo() ? op.undo(monitor, info)
									: Activator.createErrorStatus("Rollback undo operation transaction failed, one operation couldn't be undone");
							if (!status.isOK()) {
								ILog.SEVERE(UndoTransaction.this.getClass(), "Rollback undo operation transaction failed", status);
								throw new CoreException(status);
							}
							op.dispose();
							operations.remove(undones);
						}
					} catch (ExecutionException e) {
						ILog.SEVERE(UndoTransaction.this.getClass(), "Rollback undo operation transaction failed, execution error", e);
						final Throwable cause = e.getCause();
						// An ExecutionException caused by a CoreException is rethrown as that
						// CoreException; any other cause becomes an error status carrying the
						// exception message.
						if (cause instanceof CoreException) {
							throw (CoreException) cause;
						}
						throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
					}
				}, null, IWorkspace.AVOID_UPDATE, null);
			} catch (CoreException e) {
				Activator.openError(shell, "Rollback undo operation error", e.getStatus());
				result = false;
			}
			// Whatever was not undone, A and B in the example above, goes back into the history;
			// after a full rollback the list is empty and nothing is added.
			for (IUndoableOperation operation : operations) {
				operationHistory.add(operation);
			}
		}
		return result;
	}

	public void commit() {
		if (finished) {
			return;
		}
		finished = true;
		if (transactionStack.removeLast() != this) {
			throw new InternalError("Wrong call order to commit transaction");
		}
		if (transactionStack.isEmpty()) {
			// Last undo transaction has ended, cleanup
			operationHistory.removeOperationHistoryListener(historyListener);
		}
		// An empty transaction adds nothing and a single operation is added as itself; several are
		// added as this transaction after it takes over all their undo contexts, so it appears in
		// each context's undo list.
		if (!operations.isEmpty()) {
			if (operations.size() == 1) {
				operationHistory.add(operations.get(0));
			} else {
				for (IUndoableOperation operation : operations) {
					for (IUndoContext context : operation.getContexts()) {
						addContext(context);
					}
				}
				operationHistory.add(this);
			}
		}
	}

	@Override
	public void dispose() {
		for (IUndoableOperation operation : operations) {
			operation.dispose();
		}
	}

	@Override
	public boolean canExecute() {
		// Never executed: its operations have already run by the time commit adds it to the
		// history.
		return false;
	}

	@Override
	public boolean canRedo() {
		// Every operation must be redoable, checked in recording order as redo runs them.
		for (IUndoableOperation operation : operations) {
			if (!operation.canRedo()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canUndo() {
		// Checked newest first, matching the order in which undo runs them.
		int undos = operations.size();
		while (--undos >= 0) {
			if (!operations.get(undos).canUndo()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		throw new InternalError("Should not be executed!");
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Replays in recording order and stops at the first operation that cannot be redone or
		// returns a non-OK status, returning that status.
		for (IUndoableOperation operation : operations) {
			if (!operation.canRedo()) {
				return Activator.createErrorStatus("Transactional undo operation cannot be re-done: " + operation.getLabel());
			}
			final IStatus status = operation.redo(monitor, info);
			if (!status.isOK()) {
				return status;
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Walks from the newest operation back to the oldest, stopping at the first failure and
		// returning its status.
		int undos = operations.size();
		while (--undos >= 0) {
			final IUndoableOperation operation = operations.get(undos);
			if (!operation.canUndo()) {
				return Activator.createErrorStatus("Transactional undo operation cannot be undone: " + operation.getLabel());
			}
			final IStatus status = operation.undo(monitor, info);
			if (!status.isOK()) {
				return status;
			}
		}
		return Status.OK_STATUS;
	}
}
