/*
 * Tests the translation engine's configuration dialog as EditorTranslationEngine.configure opens
 * it. Setup waits for the plug-in, makes GoogleTranslate the only translator with an empty key,
 * and reinitializes the engine. configure arms a timer that looks for the "Translation Engine"
 * shell every 200 ms and runs the test's code in it, while configure itself holds the UI thread in
 * the dialog's loop. find, press and table search the shell's widget tree. The tests check what
 * the table shows, and that removing a translator reaches the preference store only on OK.
 */
package com.zaltenex.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.translate.TranslationEngine;
import com.zaltenex.Activator;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.TestStartup;
import com.zaltenex.translate.google.GoogleTranslate;

/** The translation engine's configuration dialog (EditorTranslationEngine.configure), as the text table wizards open it. */
class ConfigurationDialogInEclipse
{
	private IPreferenceStore store;

	@BeforeEach
	void googleWithoutAKey() throws Exception
	{
		// The plug-in must have started before its preference store is used.
		assertNotNull(Activator.waitForStart());
		store = Activator.getInstance().getPreferenceStore();
		store.setValue("com.zaltenex.translators.translationStart", true);
		store.setValue("com.zaltenex.translators.demo", false);
		store.setValue("com.zaltenex.translate.google.apiKey", "");
		store.setValue(EditorTranslationEngine.TRANSLATORS_KEY, GoogleTranslate.class.getName());
		EditorTranslationEngine.initialize();
	}

	/**
	 * Opens the dialog as the wizards' link does (EditorTranslationEngine.configure), runs the code
	 * in it from the UI thread's timer (the dialog holds the UI thread in its own loop) and returns
	 * once the dialog has closed; rethrows what the code threw.
	 */
	private static void configure(java.util.function.Consumer<Shell> code)
	{
		// Starts as an error and is cleared only once the shell is found, so a dialog that never
		// opens fails the test.
		java.util.concurrent.atomic.AtomicReference<Throwable> failure = new java.util.concurrent.atomic.AtomicReference<>(new AssertionError("the dialog did not open"));
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 20000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell s : display.getShells()) {
				// The code runs only on a shell that is visible, has this title and is already in
				// TestStartup.activated.
				if (!s.isDisposed() && s.isVisible() && "Translation Engine".equals(s.getText()) && TestStartup.activated.contains(s)) {
					try {
						failure.set(null);
						code.accept(s);
					} catch (Throwable t) {
						failure.set(t);
					}
					// Closes the shell if the code left it open, which also lets configure's
					// blocking call return.
					if (!s.isDisposed()) {
						s.close();
					}
					return;
				}
			}
			// Re-arms itself every 200 ms until the shell is found or 20 s have passed.
			if (System.currentTimeMillis() < end) {
				display.timerExec(200, poll[0]);
			}
		};
		EditorProjects.ui(() -> {
			// The timer is armed before configure, which does not return until the dialog closes.
			display.timerExec(200, poll[0]);
			EditorTranslationEngine.configure(Activator.getSomeShell());
		});
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
	}

	/**
	 * Depth-first search that tests each control before its children and returns the first match,
	 * or null when nothing matches.
	 */
	private static Control find(Composite parent, java.util.function.Predicate<Control> test)
	{
		for (Control c : parent.getChildren()) {
			if (test.test(c)) {
				return c;
			}
			if (c instanceof Composite cc) {
				Control found = find(cc, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void press(Shell shell, String label)
	{
		// Labels are compared with the mnemonic "&" removed; a missing button fails with its label
		// as the message.
		Button button = (Button)find(shell, c -> c instanceof Button b && label.equals(b.getText().replace("&", "")));
		assertNotNull(button, label);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Table table(Shell shell)
	{
		return (Table)find(shell, c -> c instanceof Table);
	}

	@Test
	void showsTheConfiguredTranslatorsAndOkKeepsThem() throws Exception
	{
		configure(shell -> {
			Table t = table(shell);
			assertEquals(1, t.getItemCount(), "the configured translator is listed");
			assertEquals(new GoogleTranslate().getName(), t.getItem(0).getText(0));
			// The second column must show the same ready state that a new GoogleTranslate reports,
			// which is its state without a key.
			assertEquals(new GoogleTranslate().getReadyState(), t.getItem(0).getText(1), "with its state (no key: not ready)");
			press(shell, IDialogConstants.OK_LABEL);
			assertTrue(shell.isDisposed(), "OK closes the dialog");
		});
		assertEquals(GoogleTranslate.class.getName(), store.getString(EditorTranslationEngine.TRANSLATORS_KEY));
		// A non-null ready state means the engine is not ready.
		assertNotNull(TranslationEngine.getInstance().getReadyState(), "the engine is not ready without a ready translator");
	}

	@Test
	void removingATranslatorSavesOnOkOnly() throws Exception
	{
		// Cancel runs first and OK second. After Cancel the store still holds the translator, so
		// the OK pass has one to remove.
		for (String button : new String[] { IDialogConstants.CANCEL_LABEL, IDialogConstants.OK_LABEL }) {
			configure(shell -> {
				Table t = table(shell);
				t.setSelection(0);
				// setSelection fires no event, so a Selection event is sent by hand for the
				// dialog's listener to see the selected row.
				t.notifyListeners(SWT.Selection, new Event());
				press(shell, "Remove");
				assertEquals(0, t.getItemCount());
				press(shell, button);
				assertTrue(shell.isDisposed(), button + " closes the dialog");
			});
			// After Cancel the stored translator list is unchanged; after OK it is empty.
			assertEquals(button.equals(IDialogConstants.OK_LABEL) ? "" : GoogleTranslate.class.getName(), store.getString(EditorTranslationEngine.TRANSLATORS_KEY), button);
		}
	}
}
