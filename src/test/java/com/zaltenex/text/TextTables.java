package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.TestStartup;
import com.zaltenex.text.prop.EditorTextTable;

/** Text table files made by the plug-in's own wizard, their editor's actions, and the dialogs those open. */
final class TextTables
{
	private TextTables()
	{
	}

	/** A new, empty text table file made by NewTextTableWizard in the shared module project. */
	static IFile create(String name) throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewTextTableWizard::new, name));
		IFile file = model.getTextTableModuleFolder().getDirectory().getFile(name + ".iiziText");
		assertTrue(file.exists(), file + " not created");
		return file;
	}

	/** The file's text table, as the workspace listener loaded it. */
	static EditorTextTable table(IFile file) throws InterruptedException
	{
		return assertInstanceOf(EditorTextTable.class, EditorProjects.data(file));
	}

	/** Opens the file in the text table editor, out of its postponed state (licence accepted). */
	static TextTableEditor open(IFile file) throws Exception
	{
		EditorProjects.licensed();
		return assertInstanceOf(TextTableEditor.class, EditorProjects.open(file));
	}

	/** Runs the editor's toolbar action kept in that field, on the UI thread. */
	static void run(TextTableEditor editor, String actionField)
	{
		IAction action = ModuleProjectFixture.field0(editor, actionField, IAction.class);
		EditorProjects.ui(action::run);
	}

	/**
	 * Runs the code on the UI thread's timer once a visible shell of that title shows (for up to 20
	 * s), so that it also runs while the code under test holds the UI thread in the dialog's own
	 * event loop; a failure is kept in the returned reference. A shell the code leaves open is
	 * closed.
	 */
	static java.util.concurrent.atomic.AtomicReference<Throwable> inShell(String title, java.util.function.Consumer<Shell> code)
	{
		// The reference starts out as a failure, so a shell that never shows is reported.
		java.util.concurrent.atomic.AtomicReference<Throwable> failure = new java.util.concurrent.atomic.AtomicReference<>(new AssertionError("no shell '" + title + "' showed"));
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 20000;
		// The one-element array lets the poll reschedule itself from inside its own lambda.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell s : display.getShells()) {
				if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()) && TestStartup.activated.contains(s)) {
					try {
						// The failure is cleared before the code runs, so only a throw from the
						// code sets it again.
						failure.set(null);
						code.accept(s);
					} catch (Throwable t) {
						failure.set(t);
					}
					if (!s.isDisposed()) {
						// A shell left open would keep the code under test in its event loop, so
						// it is closed here.
						s.close();
					}
					return;
				}
			}
			// The check repeats every 200 ms until 20 s after the call. After that the poll stops
			// and the initial failure stays.
			if (System.currentTimeMillis() < end) {
				display.timerExec(200, poll[0]);
			}
		};
		// SWT accepts timerExec only on the UI thread.
		EditorProjects.ui(() -> display.timerExec(200, poll[0]));
		return failure;
	}

	/** Presses the enabled button of that label (mnemonic ignored) under the composite; returns whether it found one. */
	static boolean press(Composite parent, String label)
	{
		for (Control c : parent.getChildren()) {
			// Disabled buttons are skipped, so a false result can also mean the button is there
			// but disabled.
			if (c instanceof Button b && label.equals(b.getText().replace("&", "")) && b.isEnabled()) {
				b.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (c instanceof Composite cc && press(cc, label)) {
				return true;
			}
		}
		return false;
	}
}
