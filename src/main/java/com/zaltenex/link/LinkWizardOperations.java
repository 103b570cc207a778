package com.zaltenex.link;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ui.UIBuildData;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * Class used internally by the Link wizard to manage the operations available for selection by the user on the
 * wizard pages and then perform them when the wizard finishes.
 */
public class LinkWizardOperations {
    /**
     * List of all operations available. Each operation may have dependent operations.
     */
    List<ILinkOperation> operations;
    /**
     * Map of the pages that are related to a given operation.
     */
    final LinkedHashMap<ILinkOperation, ArrayList<IWizardPage>> pagesByOperation = new LinkedHashMap<>();
    /**
     * Set of all operations not selected by the user.
     */
    final HashSet<ILinkOperation> skippedOperations = new HashSet<>();
    /**
     * List of operations selected and valid, that are run in bulk at the end of the wizard.
     */
    private final ArrayList<ILinkOperation> runOperations = new ArrayList<>();
    /**
     * Source and target properties to operate on.
     */
    private final LinkData linkData;
    /**
     * Lazily created UI build data.
     */
    private UIBuildData uiBuildData;

    /**
     * Create and populate onto new.
     *
     * @param linkData link data source/target sets.
     * @param operations list of valid operations.
     */
    LinkWizardOperations(LinkData linkData, List<ILinkOperation> operations) {
        // The list is kept as given, not copied, so the caller's list and this object share it.
        this.linkData = linkData;
        this.operations = operations;
    }

    /**
     * Return link data - source/target sets
     * @return link data.
     */
    public LinkData getLinkData() {
        return linkData;
    }

    /**
     * Return true if operation is not to be performed.
     * @param operation the operation.
     * @return true if not to be performed.
     */
    public boolean isSkipped(ILinkOperation operation) {
        // Operations are compared with the set's equality, not equalsOp, so a duplicate under
        // equalsOp is only skipped if it is the same entry the page unchecked.
        return skippedOperations.contains(operation);
    }

    /**
     * Return true if any operation or one of its dependents requires the wizard dialog.
     * @return true if any need wizard dialog - else false.
     */
    boolean anyNeedsWizardDialog() {
        // Stops at the first operation whose tree, at any depth, asks for the dialog.
        for (ILinkOperation operation : operations) {
            if (needsWizardDialog(operation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if an operation or its dependent operations require its wizard dialog to run.
     * @param operation the operation.
     * @return true if required.
     */
    private boolean needsWizardDialog(ILinkOperation operation) {
        // Depth-first check, so a single operation deep in the dependents is enough to require the
        // dialog.
        if (operation.isWizardDialogRequired()) {
            return true;
        } else
            for (ILinkOperation depop : operation.getDependentOperations()) {
                if (needsWizardDialog(depop)) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Return true if an operation is skipped, or is valid and all of its dependent operations are too.
     * Validates the operation itself, then recurses on its precondition dependents (added before the operation)
     * and its non-precondition dependents (added after the operation).
     * Skipped operations are not added to runOperations.
     * @param status MultiStatus OUT PARAM, the status of any invalid operation found is added to it.
     * @param operation the operation.
     * @param runOperations The list of operations that should be run.
     * @return true if operation and all of its required dependents are valid.
     */
    private boolean collectValidOperations(MultiStatus status, ILinkOperation operation, ArrayList<ILinkOperation> runOperations) {
        // A skipped operation counts as valid, so unchecking a dependent never blocks its parent;
        // its own dependents are not visited either.
        if (skippedOperations.contains(operation)) {
            return true;
        }
        // Each operation is checked against the full top-level list, not only against the
        // operations collected so far.
        final IStatus opStatus = operation.validateOperations(this.operations);
        if (opStatus.isOK()) {
            // Preconditions are collected first so they land in runOperations before the operation
            // that needs them.
            for (ILinkOperation depop : operation.getDependentOperations()) {
                if (depop.isPrecondition()) {
                    // The recursive call has already added depop and its own dependents, and depop
                    // is added again here; the duplicate pass in performOperations keeps only the
                    // first copy.
                    if (collectValidOperations(status, depop, runOperations)) {
                        runOperations.add(depop);
                    } else {
                        // The first invalid dependent ends this branch; operations already added
                        // to runOperations stay, but performOperations then stops on the non-OK
                        // status.
                        return false;
                    }
                }
            }
            // The order is preconditions, then this operation, then its other dependents;
            // execution follows this order.
            runOperations.add(operation);
            for (ILinkOperation depop : operation.getDependentOperations()) {
                if (!depop.isPrecondition()) {
                    if (collectValidOperations(status, depop, runOperations)) {
                        runOperations.add(depop);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } else {
            // Only the failing operation's own status is recorded; invalid dependents add theirs
            // in the recursive call.
            status.add(opStatus);
            return false;
        }
    }

    /**
     * Build runOperations from valid selected operations, filter duplicates, and run the operations and their dependents.
     * The operations are pushed onto a complex operation that is executed using the PropHelper operation API,
     * within an undo transaction that is rolled back on failure.
     *
     * @param shell the parent shell window of property editor.
     * @return true if the operations were performed, false on validation or execution failure.
     */
    boolean performOperations(Shell shell) {
        // The list is rebuilt on every call, so operations added earlier through addRunOperation
        // are dropped here.
        runOperations.clear();
        MultiStatus status = new MultiStatus("com.zaltenex", IStatus.OK, "Link validation failed", null);
        // Every top-level operation is collected even after one fails, so the error dialog lists
        // all invalid operations at once.
        for (ILinkOperation operation : this.operations) {
            collectValidOperations(status, operation, runOperations);
        }
        String name = runOperations.size() == 1 ? "Link wizard operation" : "Link wizard operations";

        // Nothing runs if any operation is invalid, even when others are valid.
        if (!status.isOK()) {
            Activator.openError(shell, name, status);
            return false;
        }
        int size = runOperations.size();
        if (size == 0) {
            return true;// nothing to run.
        }
        // Remove duplicate operations, keeping the first occurrence.
        for (int o1 = size - 1; --o1 >= 0; ) {
            ILinkOperation op1 = runOperations.get(o1);
            for (int o2 = size; --o2 > o1; ) {
                if (op1.equalsOp(runOperations.get(o2))) {
                    runOperations.remove(o2);
                    size--;
                }
            }
        }
        // The transaction is opened before any operation adds edits, so all of them can be rolled
        // back together.
        IUndoContext context = WorkspaceUndoUtil.getWorkspaceUndoContext();
        UndoTransaction undoTransaction = new UndoTransaction(
                "Link wizard operation", context);
        MultiStatus mstatus = new MultiStatus("com.zaltenex", IStatus.OK, name, null);
        PropUndoRedoAdapter undoRedoAdapter = new PropUndoRedoAdapter(shell, context);
        ComplexOperation operation = new ComplexOperation(name, null, undoRedoAdapter);
        try {
            // Each operation only adds its edits to the complex operation; nothing is applied
            // until PropHelper.executeOperation runs.
            for (int o = 0; o < runOperations.size(); o++) {
                mstatus.add(runOperations.get(o).executeOperation(operation));
            }
            if (mstatus.matches(IStatus.ERROR)) {
                throw new CoreException(mstatus);
            }
            PropHelper.executeOperation(shell, operation);
            // The transaction is set to null after commit so the finally block does not roll it
            // back.
            undoTransaction.commit();
            undoTransaction = null;
        } catch (CoreException e) {
            // Rolled back here and set to null, so the finally block does not roll back a second
            // time.
            undoTransaction.rollback(shell, true);
            undoTransaction = null;
            Activator.openError(shell, "Link operation failed.", e);
            return false;
        } finally {
            // This covers unchecked exceptions: any failure that is not a CoreException still
            // rolls back the edits before it propagates.
            if (undoTransaction != null) {
                undoTransaction.rollback(shell, true);
            }
        }
        // Each operation's result message is collected and only logged; these statuses are never
        // shown to the user.
        ILog.FINE(getClass(), name + " executed", mstatus);
        return true;
    }

    /**
     * Manually add an operation to list of runOperations.
     * Checks for duplicate ops.
     *
     * @param operation to add.
     * @return true if not dup and added.
     */
    public boolean addRunOperation(ILinkOperation operation) {
        // Linear equalsOp scan, so duplicates are detected by meaning, not by identity.
        for (ILinkOperation op : runOperations) {
            if (op.equalsOp(operation)) {
                return false;
            }
        }
        runOperations.add(operation);
        return true;
    }

    /**
     * Return the UI build data, creating it on first use.
     *
     * @return ui build data.
     */
    public UIBuildData getUIBuildData() {
        // Created once and then cached; UIBuildData receives this instance.
        if (this.uiBuildData == null) {
            this.uiBuildData = new UIBuildData(this);
        }
        return this.uiBuildData;
    }
}
