/*
 * Connects the license system's feedback interface to an SWT dialog. createDialog builds a
 * ProgressDialog on the display thread, and processDialogBlocked runs it modally, optionally
 * starting a background thread. updateFeedBack forwards progress to the dialog. Return codes live
 * in the dialog. cancel marks this feedback canceled, runs the cancel listeners and closes the
 * dialog.
 */
package com.zaltenex.setup;

import com.galvedor.GenericListener;
import com.galvedor.license.IUserInterfaceFeedback;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UIFeedBack<RETURN_CODE> implements IUserInterfaceFeedback<RETURN_CODE> {
    public static final String CANCEL_STRING_CODE = "\0";
    private final Shell shell;
    protected final RETURN_CODE cancelCode;
    private BaseDialog<RETURN_CODE> dialog;
    private boolean canceled;
    private GenericListener<Runnable> cancelListeners;

    public UIFeedBack(final Shell shell, final RETURN_CODE cancelCode) {
        this.shell = shell;
        this.cancelCode = cancelCode;
    }

    /**
     * Falls back to the owner shell when there is no dialog or its shell is null or disposed.
     */
    public final Shell getDialogShell() {
        final Shell dialogShell;
        {
            final BaseDialog<RETURN_CODE> dialog = this.dialog;
            dialogShell = (dialog != null) ? dialog.shell : null;
        }
        return (dialogShell == null || dialogShell.isDisposed()) ? shell : dialogShell;
    }

    @Override
    public void createDialog(final int kind, final Object... args) {
        // Runs on the display thread and blocks until it finishes. Only kind 1 creates a dialog,
        // using "License System Progress" and "Please wait..." when the arguments are missing or
        // not strings.
        shell.getDisplay().syncExec(() -> {
            switch (kind) {
                case 1: {
                    final String title = args.length > 0 && (args[0] instanceof String) ? (String) args[0] : "License System Progress";
                    final String message = args.length > 1 && (args[1] instanceof String) ? (String) args[1] : "Please wait...";
                    dialog = new ProgressDialog<>(shell, this, title, message);
                    break;
                }
                default:
                    break;
            }
        });
    }

    @Override
    public String updateFeedBack(final Object... args) {
        getDisplay().syncExec(() -> {
            final BaseDialog<RETURN_CODE> dialog = this.dialog;
            if (dialog != null) {
                dialog.updateContent(args);
            }
        });
        // Returns the last String argument, or null if there is none.
        String message = null;
        for (final Object arg : args)
            if ((arg instanceof String))
                message = (String) arg;
        return message;
    }

    public final Display getDisplay() {
        return shell.isDisposed() ? Display.getDefault() : shell.getDisplay();
    }

    @Override
    public RETURN_CODE processDialogBlocked(final Thread backgroundThread) {
        final BaseDialog<RETURN_CODE> dialog = this.dialog;
        if (dialog == null) return null;

        final Object[] result = new Object[1];
        final Display display = getDisplay();
        display.syncExec(() -> {
            // asyncExec defers the thread start until runDialog's event loop dispatches it. A
            // cancel overrides the dialog's result.
            if (backgroundThread != null) display.asyncExec(() -> backgroundThread.start());
            result[0] = dialog.runDialog();
        });
        return canceled ? cancelCode : (RETURN_CODE) result[0];
    }

    public RETURN_CODE getReturnCode() {
        final BaseDialog<RETURN_CODE> dialog = this.dialog;
        return dialog != null ? dialog.getReturnCode() : null;
    }

    public void setReturnCode(final RETURN_CODE returnCode) {
        final BaseDialog<RETURN_CODE> dialog = this.dialog;
        if (dialog != null) dialog.setReturnCode(returnCode);
    }

    public synchronized boolean addCancelListener(final Runnable cancelListener) {
        if (cancelListeners == null) {
            cancelListeners = new GenericListener<>(Runnable.class);
        }
        return cancelListeners.addListener(cancelListener);
    }

    public synchronized boolean removeCancelListener(final Runnable cancelListener) {
        return cancelListeners != null ? cancelListeners.removeListener(cancelListener) : false;
    }

    @Override
    public RETURN_CODE getCancelReturnCode() {
        return cancelCode;
    }

    @Override
    public boolean cancel() {
        final BaseDialog<RETURN_CODE> dialog = this.dialog;
        // Without a dialog, cancel reports success without setting the flag. If canClose refuses,
        // the current flag is returned. A repeated cancel returns true without running the
        // listeners again.
        if (dialog == null) return true;
        if (dialog.canClose()) {
            synchronized (this) {
                if (canceled) return true;
                canceled = true;
            }
            fireCancelListeners();
            dialog.cancel();
        }
        return canceled;
    }

    private void fireCancelListeners() {
        final GenericListener<Runnable> cancelListeners = this.cancelListeners;
        if (cancelListeners != null) {
            // Listeners run on the calling thread, before the dialog is closed.
            cancelListeners.forEach(runnable -> runnable.run());
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    public void dispose() {
        final BaseDialog<RETURN_CODE> dialog = this.dialog;
        if (dialog != null) dialog.dispose3();
    }
}
