package com.zaltenex.setup;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * What a user does with the dialogs the code under test opens by itself: waits for a window of a
 * title, reads its texts and presses its buttons (later, on the UI thread, so that a dialog the
 * press opens cannot block the test thread). Shared by the tests of the setup area's packages.
 */
public final class UserActions
{
	private UserActions()
	{
	}

	/** Runs the blocking code (one that opens a modal dialog) on a thread of its own. */
	public static <T> CompletableFuture<T> inBackground(Callable<T> code)
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		}, "setup test user");
		thread.setDaemon(true);
		thread.start();
		return result;
	}

	/** The visible window of that title, once it shows (null if none showed in time). */
	public static Shell waitForShell(String title, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do {
			Shell shell = ui(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Whether the window is gone within the time. */
	public static boolean waitClosed(Shell shell, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!ui(shell::isDisposed)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/** The texts of the labels, links and text fields under the composite, one a line. */
	public static String texts(Composite parent)
	{
		return ui(() -> {
			StringBuilder sb = new StringBuilder();
			collect(parent, sb);
			return sb.toString();
		});
	}

	private static void collect(Composite parent, StringBuilder sb)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Label l) {
				sb.append(l.getText()).append('\n');
			} else if (c instanceof Link l) {
				sb.append(l.getText()).append('\n');
			} else if (c instanceof org.eclipse.swt.custom.CLabel l) {
				sb.append(l.getText()).append('\n');
			} else if (c instanceof Text t) {
				sb.append(t.getText()).append('\n');
			} else if (c instanceof Composite cc) {
				collect(cc, sb);
			}
		}
	}

	/** The button of that label (mnemonic '&' left out) under the composite, or null. */
	public static Button button(Composite parent, String label)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && label.equals(b.getText().replace("&", ""))) {
				return b;
			} else if (c instanceof Composite cc) {
				Button b = button(cc, label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the button of that label under the composite, later on the UI thread; fails when there
	 * is no such button or it is disabled.
	 */
	public static void press(Composite parent, String label)
	{
		ui(() -> {
			Button b = button(parent, label);
			if (b == null || !b.isEnabled()) {
				throw new AssertionError("no enabled button '" + label + "' in " + texts(parent));
			}
			Display.getDefault().asyncExec(() -> {
				if (!b.isDisposed()) {
					if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
						b.setSelection(!b.getSelection());
					}
					b.notifyListeners(SWT.Selection, new Event());
				}
			});
			return null;
		});
	}

	/** Waits for the window of that title, presses the button in it and returns the window's texts. */
	public static String answer(String title, String label, long millis) throws InterruptedException
	{
		Shell shell = waitForShell(title, millis);
		if (shell == null) {
			throw new AssertionError("no window '" + title + "' showed");
		}
		String texts = texts(shell);
		press(shell, label);
		waitClosed(shell, 10_000);
		return texts;
	}

	/** Runs on the UI thread and returns the result; what it throws is thrown here. */
	public static <T> T ui(Callable<T> code)
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		Throwable t = failure.get();
		if (t instanceof RuntimeException e) {
			throw e;
		} else if (t instanceof Error e) {
			throw e;
		} else if (t != null) {
			throw new IllegalStateException(t);
		}
		return result.get();
	}
}
