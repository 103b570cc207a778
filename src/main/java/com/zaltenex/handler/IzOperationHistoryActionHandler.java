package com.zaltenex.handler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IAdvancedUndoableOperation2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.misc.StatusUtil;
import org.eclipse.ui.internal.operations.TimeTriggeredProgressMonitorDialog;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Undo/redo action working on the operation history of an undo context,
 * also triggered by Ctrl plus a key within the shell.
 */
public abstract class IzOperationHistoryActionHandler extends Action implements IAdaptable, ActionFactory.IWorkbenchAction
{
    /**
     * Also the shell that owns the progress dialog; once it is disposed, isUnavailable turns true.
     */
    private final Shell shell;

    private final IOperationHistoryListener historyListener = new HistoryListener();
    private boolean pruneHistory;

    private TimeTriggeredProgressMonitorDialog progressDialog;
    private IUndoContext undoContext;

    private Listener keyFilter;

    /**
     * Create a new instance of the receiver.
     *
     * @param shell
     */
    IzOperationHistoryActionHandler(final Shell shell, final IUndoContext context, final char key)
    {
        super(""); //$NON-NLS-1$
        this.shell = shell;
        undoContext = context;
        // Registered here and removed only in dispose; until then every history change reaches
        // HistoryListener.
        getOperationHistory2().addOperationHistoryListener(historyListener);
        // Sets text, tooltip and enablement now instead of waiting for the first history event.
        update();

        final Listener listener = (event) ->
        {
            // Only the CTRL bit is tested, so Ctrl+Shift+Z also matches key 'z'. SWT reports
            // letter keys as lowercase characters, so key must be lowercase to match.
            if ((event.stateMask & SWT.CTRL) == SWT.CTRL && event.keyCode == key
                    && event.widget instanceof Control && ((Control) event.widget).getShell() == shell)
                IzOperationHistoryActionHandler.this.run();
        };
        keyFilter = listener;

        // A display filter sees KeyDown events for every shell of the display, not only this one.
        shell.getDisplay().addFilter(SWT.KeyDown, listener);

        // Drops the filter when the shell goes away, so the display stops calling run for it.
        shell.addListener(SWT.Dispose, event -> removeKeyFilter());
    }

    @Override
    public void dispose() {
        final IOperationHistory history = getOperationHistory2();
        if (history != null) {
            history.removeOperationHistoryListener(historyListener);
        }
        progressDialog = null;
        // A null context makes isUnavailable true, so run and update do nothing afterwards.
        undoContext = null;
        removeKeyFilter();
    }

    private void removeKeyFilter()
    {
        // The null check lets dispose and the shell's dispose listener both call this.
        if (keyFilter != null)
        {
            shell.getDisplay().removeFilter(SWT.KeyDown, keyFilter);
            keyFilter = null;
        }
    }

    /**
     * Remove all of the operations in the receiver's undo context.
     */
    abstract void pruneOperations();

    /**
     * Get the text used for the enabled command
     * @return
     */
    abstract String getCommandText();

    /**
     * Get the tooltip text used for the enabled command
     * @return
     */
    abstract String getTooltipText();

    /**
     * Get the text used when no command can be executed
     * @return
     */
    abstract String getDisabledText();

    /**
     * Get the text used for the tooltip when no command can be executed
     * @return
     */
    abstract String getDisabledTooltip();

    /**
     * Get the operation history defined for the receiver
     * @return the operation history used by the receiver.
     */
    IOperationHistory getOperationHistory2() {
        return PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory();
    }

    /**
     * Get the operation that is being managed by the receiver.
     * @return IUndoableOperation
     */
    abstract IUndoableOperation getOperation();

    @Override
    public final void run()
    {
        if (isUnavailable())
            return;

        // Kept in a field so getAdapter can hand its monitor to the history while the operation
        // runs.
        progressDialog = new TimeTriggeredProgressMonitorDialog(shell, PlatformUI.getWorkbench().getProgressService().getLongOperationTime());

        final IRunnableWithProgress runnable = new IRunnableWithProgress()
        {
            @Override
            public void run(final IProgressMonitor pm) throws InvocationTargetException
            {
                try
                {
                    executeOperation(pm);
                }
                catch (final ExecutionException ex)
                {
                    // Pruning happens before the failure is wrapped and reported.
                    if (pruneHistory)
                        pruneOperations();

                    throw new InvocationTargetException(ex);
                }
            }
        };

        try
        {
            boolean runInBackground = false;
            IUndoableOperation operation;

            // Only operations implementing IAdvancedUndoableOperation2 can ask to run forked; all
            // others run in the UI thread.
            if ((operation = getOperation()) instanceof IAdvancedUndoableOperation2)
                runInBackground = ((IAdvancedUndoableOperation2) operation).runInBackground();

            // Cancelable; cancellation and interruption end quietly, with no report.
            progressDialog.run(runInBackground, true, runnable);
        }
        catch (final InvocationTargetException e)
        {
            final Throwable info = e.getTargetException();
            reportError(info != null ? info : e);
        }
        catch (final InterruptedException ignore)
        {}
        catch (final OperationCanceledException ignore) {}
        finally
        {
            // Cleared on every path, so getAdapter returns no monitor once the run ends.
            progressDialog = null;
        }
    }

    /**
     * Execute the operation that the receiver wraps.
     * @param monitor
     *            the progress monitor for execution
     * @return IStatus
     * @throws ExecutionException
     */
    abstract IStatus executeOperation(IProgressMonitor monitor) throws ExecutionException;

    /**
     * The history gets this action as its info argument and can adapt it to the undo context and,
     * during run only, to the progress monitor. Any other type yields null.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        if ( adapter.equals(IUndoContext.class) )
            return adapter.cast(undoContext);

        if ( adapter.equals(IProgressMonitor.class) && progressDialog != null )
            return adapter.cast(progressDialog.getProgressMonitor());

        return null;
    }

    /**
     * At least one command can be executed
     * @return boolean
     */
    abstract boolean canExecute();

    /**
     * Set the context of the receiver.
     * @param context
     */
    public void setContext(final IUndoContext context)
    {
        // The same context needs no refresh.
        if (context == undoContext)
            return;
        undoContext = context;
        update();
    }

    /**
     * Set whether or not the operation history should be pruned when a
     * failure occurs.
     *
     * @param pruneOnFailure
     */
    public void setPruneHistory(final boolean pruneOnFailure) {
        pruneHistory = pruneOnFailure;
    }

    /**
     * Update the enablement based on the state of the OperationHistory.
     */
    public void update()
    {
        // While unavailable, text and enablement keep their last values.
        if (isUnavailable())
            return;

        String commandText, tooltipText;

        final boolean canExecute = canExecute();

        if (canExecute)
        {
            // The tooltip keeps the full operation label.
            tooltipText = NLS.bind(getTooltipText(), getOperation().getLabel());
            // Menu text uses the abbreviated label with '&' escaped so it is not read as a
            // mnemonic. The trailing '@' is the JFace separator before accelerator text, left
            // empty here.
            commandText = NLS.bind(getCommandText(), LegacyActionTools.escapeMnemonics(abbreviateLabel(getOperation().getLabel()))) + '@';
        }
        else
        {
            tooltipText = NLS.bind(WorkbenchMessages.Operations_undoRedoCommandDisabled, getDisabledTooltip());
            commandText = getDisabledText();

            // With nothing left to execute, remaining operations of the context are pruned when
            // pruning is requested.
            if (undoContext != null && pruneHistory)
                pruneOperations();
        }

        setText(commandText);
        setToolTipText(tooltipText);
        setEnabled(canExecute);
    }

    /**
     * Labels over 33 characters keep their first and last 15 with "..." between, so a 40-character
     * label becomes 15 + 3 + 15 = 33 characters. Shorter labels are returned unchanged.
     */
    private String abbreviateLabel(final String label) {
        final int maxLabelLength = 33;
        final int midBegin = 15;
        final int len = label.length();

        if (len > maxLabelLength) {
            return label.substring(0, midBegin)
                    + "..." + label.substring(len - midBegin);//$NON-NLS-1$
        }
        return label;
    }

    /**
     * A ExecutionException has happened while executing a command. Handle the
     * exception.
     *
     * @param ex
     */
    final void reportError(final Throwable ex)
    {
        // The message and status come from the cause of ex, or from ex itself when it has no cause. A null message
        // falls back to the generic workbench text. The status is logged first, then shown.
        final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        String message = cause.getMessage();
        if (message == null)
            message = WorkbenchMessages.WorkbenchWindow_exceptionMessage;
        final IStatus status = StatusUtil.newStatus(
                WorkbenchPlugin.PI_WORKBENCH,
                message,
                cause);
        WorkbenchPlugin.log(message, status);
        StatusUtil.handleStatus(
                status,
                StatusManager.SHOW);
    }

    final boolean isUnavailable() {
        return undoContext == null || shell.isDisposed();
    }

    final IUndoContext getUndoContext() {
        return undoContext;
    }

    /**
     * History listener used by the undo and redo command history.
     */
    private class HistoryListener implements IOperationHistoryListener
    {
        @Override
        public void historyNotification(final OperationHistoryEvent event)
        {
            // Notifications can arrive off the UI thread, so every update is posted to the display
            // with asyncExec.
            final Display display = Display.getDefault();

            switch (event.getEventType())
            {
            case OperationHistoryEvent.OPERATION_ADDED:
            case OperationHistoryEvent.OPERATION_REMOVED:
            case OperationHistoryEvent.REDONE:
            case OperationHistoryEvent.UNDONE:
                if (event.getOperation().hasContext(undoContext))
                {
                    display.asyncExec(() -> update());
                }
                break;
            case OperationHistoryEvent.OPERATION_CHANGED:
                // Only a change to the very operation this action currently shows matters.
                if (event.getOperation() == getOperation())
                {
                    display.asyncExec(() -> update());
                }
                break;

            case OperationHistoryEvent.OPERATION_NOT_OK:
                if (event.getOperation().hasContext(undoContext))
                {
                    display.asyncExec(() ->
                    {
                        if (pruneHistory)
                        {
                            final IStatus status = event.getStatus();
                            // A canceled operation leaves the history intact; any other failure
                            // prunes it when pruning is requested.
                            if (status == null
                                    || status.getSeverity() != IStatus.CANCEL)
                                pruneOperations();
                        }

                        update();
                    });
                }

                break;
            default:
                break;
            }
        }
    }
}
