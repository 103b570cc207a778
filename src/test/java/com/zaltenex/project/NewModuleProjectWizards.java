package com.zaltenex.project;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.zaltenex.testsupport.EditorProjects;

/**
 * Drives a new project wizard as a user does: opens it in a dialog, fills it, presses Next, then
 * Finish. The progress dialogs the wizard opens run on; a message or error dialog
 * is recorded and closed so that it cannot block the test.
 */
final class NewModuleProjectWizards
{
	/** What the run showed: whether the wizard dialog closed, and the messages shown meanwhile. */
	record Finished(boolean closed, List<String> messages)
	{
	}

	private NewModuleProjectWizards()
	{
	}

	/**
	 * @param allPages true to look through all pages (Next while it is enabled), false to go on only
	 *            while the wizard cannot finish yet.
	 */
	static Finished finish(Supplier<? extends IWizard> create, Consumer<IWizard> fill, boolean allPages)
	{
		List<String> messages = new ArrayList<>();
		// One-element arrays, so the UI lambda and the timer can write them.
		boolean[] closed = { false };
		EditorProjects.ui(() -> {
			IWizard wizard = create.get();
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
			// Without blocking, open() returns and the test goes on filling the dialog on the UI
			// thread.
			dialog.setBlockOnOpen(false);
			dialog.open();
			boolean[] done = { false };
			Display display = Display.getCurrent();
			// Runs every 500 ms during Next and Finish. It records and disposes any message or
			// error dialog, which would otherwise hold up the run, and it stops once done is set.
			Runnable guard = new Runnable() {
				@Override
				public void run()
				{
					if (done[0]) {
						return;
					}
					for (Shell shell : display.getShells()) {
						// JFace stores the Window in its shell's data, which is how the dialogs
						// are told apart.
						if (!shell.isDisposed() && (shell.getData() instanceof MessageDialog || shell.getData() instanceof ErrorDialog)) {
							messages.add(shell.getText() + ": " + labels(shell));
							shell.dispose();
						}
					}
					display.timerExec(500, this);
				}
			};
			display.timerExec(500, guard);
			try {
				fill.accept(wizard);
				// Bounded by the page count, and it stops as soon as no enabled Next button is
				// found.
				for (int i = 0; i < wizard.getPageCount() && (allPages || !wizard.canFinish())
						&& press(dialog.getShell(), IDialogConstants.NEXT_LABEL); i++) {
					// on to the next page, as a user goes
				}
				// Records each page's state, so the test fails with the reason instead of a bare
				// "not closed".
				if (!wizard.canFinish()) {
					for (org.eclipse.jface.wizard.IWizardPage page : wizard.getPages()) {
						messages.add("cannot finish: " + page.getName() + " complete " + page.isPageComplete() + " "
								+ (page instanceof org.eclipse.jface.dialogs.DialogPage d ? d.getErrorMessage() + " / " + d.getMessage() : ""));
					}
				}
				press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
				// The shell is gone only if Finish was accepted and the dialog closed itself.
				closed[0] = dialog.getShell() == null || dialog.getShell().isDisposed();
			} finally {
				// Stops the guard and closes the dialog even when fill or a press throws.
				done[0] = true;
				dialog.close();
			}
		});
		return new Finished(closed[0], messages);
	}

	private static String labels(Control control)
	{
		if (control instanceof Label l) {
			return l.getText() + " ";
		}
		StringBuilder text = new StringBuilder();
		if (control instanceof Composite c) {
			for (Control child : c.getChildren()) {
				text.append(labels(child));
			}
		}
		return text.toString();
	}

	/** Presses the enabled button of that label under the control; returns whether it found one. */
	static boolean press(Control control, String label)
	{
		// Disabled buttons are skipped; the first match in depth-first order wins.
		if (control instanceof Button b && label.equals(b.getText()) && b.isEnabled()) {
			b.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof Composite c) {
			for (Control child : c.getChildren()) {
				if (press(child, label)) {
					return true;
				}
			}
		}
		return false;
	}
}
