/*
 * Supplies the undo side of the shared undo/redo action. The base class asks these methods for the
 * operation, its labels, whether it can run and how to run it, and this class binds them to the
 * undo list of the undo context.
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
 * Undo action for an undo context, also triggered by Ctrl+Z.
 */
public class IzUndoActionHandler extends IzOperationHistoryActionHandler
{
    public IzUndoActionHandler(final Shell shell, final IUndoContext context)
    {
        // 'z' is matched against the key code in the base class's display filter, so Ctrl+Z on any
        // control of this shell runs the action.
        super(shell, context, 'z');
        final ImageRegistry imgReg = ImageRegistry.getInstance();
        setImageDescriptor(imgReg.idUndo);
        setDisabledImageDescriptor(imgReg.idUndoDisabled);
        setActionDefinitionId("org.eclipse.ui.edit.undo"); //$NON-NLS-1$
    }

    @Override
    void pruneOperations() {
        // The flags dispose only the undo list of the context, so redo operations survive a failed
        // or impossible undo.
        getOperationHistory2().dispose(getUndoContext(), true, false, false);
    }

    @Override
    String getCommandText()
    {
        return WorkbenchMessages.Operations_undoCommand;
    }

    @Override
    String getTooltipText()
    {
        return WorkbenchMessages.Operations_undoTooltipCommand;
    }

    @Override
    String getDisabledText()
    {
        return WorkbenchMessages.Workbench_undo;
    }

    @Override
    String getDisabledTooltip()
    {
        return WorkbenchMessages.Workbench_undoToolTip;
    }

    @Override
    IUndoableOperation getOperation() {
        return getOperationHistory2().getUndoOperation(getUndoContext());
    }

    @Override
    IStatus executeOperation(final IProgressMonitor monitor) throws ExecutionException {
        // Passing this handler as the adaptable lets the history ask getAdapter for the undo
        // context or for the monitor of the running progress dialog.
        return getOperationHistory2().undo(getUndoContext(), monitor, this);
    }

    @Override
    boolean canExecute() {
        // When this is false, update shows the disabled text and, if pruning is set, also prunes
        // the undo list.
        return getOperationHistory2().canUndo(getUndoContext());
    }
}
