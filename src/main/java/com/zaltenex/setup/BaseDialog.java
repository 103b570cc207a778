/*
 * Abstract SWT dialog driven by a UIFeedBack. runDialog opens a modal child shell, lets the
 * subclass build its contents, and runs the event loop until the shell is disposed. It then
 * returns the stored return code, or the feedback's cancel code if the feedback was canceled.
 */
package com.zaltenex.setup;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

abstract class BaseDialog<RETURN_CODE> extends Dialog {
    final ApplicationUI app = ApplicationUI.getInstance();
    protected final UIFeedBack<RETURN_CODE> feedBack;
    Shell shell;
    RETURN_CODE returnCode;

    BaseDialog(final Shell parent, final UIFeedBack<RETURN_CODE> feedBack) {
        super(parent, SWT.NONE);
        this.shell = parent;
        this.feedBack = feedBack;
    }

    @Override
    protected void checkSubclass() {
    }

    protected abstract boolean canClose();

    /**
     * The dialog is never opened once the feedback is canceled. The shell field is replaced by the
     * new child shell, so subclasses and dispose3 act on that shell.
     */
    RETURN_CODE runDialog() {
        if (!feedBack.isCanceled()) {
            shell = new Shell(shell, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
            shell.setImage(app.imageIizi);
            createContents();

            shell.open();
            shell.layout();
            final Display display = shell.getDisplay();
            while (!shell.isDisposed())
                if (!display.readAndDispatch())
                    display.sleep();
            if (!feedBack.isCanceled())
                return returnCode;
        }
        return feedBack.cancelCode;
    }

    abstract void createContents();

    abstract void updateContent(Object... content);

    void setReturnCode(final RETURN_CODE returnCode) {
        this.returnCode = returnCode;
    }

    RETURN_CODE getReturnCode() {
        return returnCode;
    }

    void cancel() {
        dispose3();
    }

    abstract void dispose3();
}
