package com.zaltenex.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.zaltenex.project.ModuleProjects;

/**
 * Runs UI work that opens dialogs, answering them as a user would: each new shell whose title starts
 * with a key of the answers gets that answer; any other new shell is recorded and closed.
 */
public final class UserAnswers
{
	private UserAnswers()
	{
	}

	/** Runs the work on the UI thread with the answers; returns the titles of the shells it opened. */
	public static List<String> run(Map<String, Consumer<Shell>> answers, ModuleProjects.UIWork<?> work)
	{
		List<String> titles = new ArrayList<>();
		ModuleProjects.onUI(() -> {
			Display display = Display.getCurrent();
			// Shells open before the work starts are known already, so only new ones are answered.
			Set<Shell> known = new HashSet<>(List.of(display.getShells()));
			boolean[] done = { false };
			Runnable watcher = new Runnable() {
				@Override
				public void run()
				{
					if (done[0]) {
						return;
					}
					for (Shell shell : display.getShells()) {
						// known.add is true only the first time a shell is seen. A hidden shell is
						// skipped and picked up on a later tick once visible.
						if (!shell.isDisposed() && shell.isVisible() && known.add(shell)) {
							String title = shell.getText();
							titles.add(title);
							// When several keys prefix a title, Map.of has no set order, so it is
							// undefined which answer wins.
							Consumer<Shell> answer = answers.entrySet().stream().filter(e -> title.startsWith(e.getKey())).map(Map.Entry::getValue).findFirst()
									.orElse(Shell::dispose);
							answer.accept(shell);
						}
					}
					// The watcher reschedules itself every 200 ms until done. It fires while a
					// modal dialog's event loop runs inside the work.
					display.timerExec(200, this);
				}
			};
			display.timerExec(200, watcher);
			try {
				return work.run();
			} finally {
				// done is set in finally, so the watcher stops even when the work throws.
				done[0] = true;
			}
		});
		return titles;
	}

	/** An answer pressing the enabled button of that label. */
	public static Consumer<Shell> press(String label)
	{
		return shell -> {
			if (!press(shell, label)) {
				// With no enabled button of that label, the shell is closed so the work does not
				// block.
				shell.dispose();
			}
		};
	}

	/**
	 * An answer typing the text into the first text field (plain or styled), then pressing the button of
	 * that label.
	 */
	public static Consumer<Shell> type(String text, String label)
	{
		return shell -> {
			List<Control> texts = new ArrayList<>();
			collect(shell, texts);
			// Only the first text field, in depth-first order, gets the text.
			if (!texts.isEmpty() && texts.get(0) instanceof Text t) {
				t.setText(text);
			} else if (!texts.isEmpty() && texts.get(0) instanceof StyledText t) {
				t.setText(text);
			}
			press(label).accept(shell);
		};
	}

	/**
	 * An answer selecting the tree item of that element in the dialog's tree (as a click does), then
	 * pressing the button of that label.
	 */
	public static Consumer<Shell> choose(Object element, String label)
	{
		return shell -> {
			TreeItem item = find(shell, element);
			if (item != null) {
				item.getParent().setSelection(item);
				Event e = new Event();
				e.item = item;
				// setSelection sends no event, so the Selection that a click would bring is sent
				// by hand.
				item.getParent().notifyListeners(SWT.Selection, e);
			}
			press(label).accept(shell);
		};
	}

	private static TreeItem find(Composite parent, Object element)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Tree tree) {
				TreeItem item = find(tree.getItems(), element);
				if (item != null) {
					return item;
				}
			} else if (c instanceof Composite cc) {
				TreeItem item = find(cc, element);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	private static TreeItem find(TreeItem[] items, Object element)
	{
		for (TreeItem item : items) {
			// Items are matched by identity with their data, not by equals.
			if (item.getData() == element) {
				return item;
			}
			TreeItem found = find(item.getItems(), element);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(Composite parent, List<Control> texts)
	{
		for (Control c : parent.getChildren()) {
			if (c instanceof Text || c instanceof StyledText) {
				texts.add(c);
			} else if (c instanceof Composite cc) {
				collect(cc, texts);
			}
		}
	}

	private static boolean press(Composite parent, String label)
	{
		for (Control c : parent.getChildren()) {
			// The mnemonic '&' is stripped, so "&OK" matches "OK". Disabled buttons are skipped,
			// and the first match in depth-first order is pressed.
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
