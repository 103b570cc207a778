/*
 * Supplies the redo side of the shared undo/redo action. The base class asks these methods for the
 * operation, its labels, whether it can run and how to run it, and this class binds them to the
 * redo list of the undo context.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Redo action for an undo context, also triggered by Ctrl+Y.
 */
public class IzRedoActionHandler extends IzOperationHistoryActionHandler
{
    public IzRedoActionHandler(final Shell shell, final IUndoContext context)
    {
        // 'y' is matched against the key code in the base class's display filter, so Ctrl+Y on any
        // control of this shell runs the action.
        super(shell, context, 'y');
        final ImageRegistry imgReg = ImageRegistry.getInstance();
        setImageDescriptor(imgReg.idRedo);
        setDisabledImageDescriptor(imgReg.idRedoDisabled);
        setActionDefinitionId("org.eclipse.ui.edit.redo"); //$NON-NLS-1$
    }

    @Override
    void pruneOperations() {
        // The flags pick which part of the context's history is disposed: only the redo list here,
        // so undo operations survive a failed or impossible redo.
        getOperationHistory2().dispose(getUndoContext(), false, true, false);
    }

    @Override
    String getCommandText()
    {
        return WorkbenchMessages.Operations_redoCommand;
    }

    @Override
    String getTooltipText()
    {
        return WorkbenchMessages.Operations_redoTooltipCommand;
    }

    @Override
    String getDisabledText()
    {
        return WorkbenchMessages.Workbench_redo;
    }

    @Override
    String getDisabledTooltip()
    {
        return WorkbenchMessages.Workbench_redoToolTip;
    }

    @Override
    IUndoableOperation getOperation() {
        return getOperationHistory2().getRedoOperation(getUndoContext());
    }

    @Override
    IStatus executeOperation(final IProgressMonitor monitor)
            throws ExecutionException {
        // Passing this handler as the adaptable lets the history ask getAdapter for the undo
        // context or for the monitor of the running progress dialog.
        return getOperationHistory2().redo(getUndoContext(), monitor, this);
    }

    @Override
    boolean canExecute() {
        // When this is false, update shows the disabled text and, if pruning is set, also prunes
        // the redo list.
        return getOperationHistory2().canRedo(getUndoContext());
    }
}
