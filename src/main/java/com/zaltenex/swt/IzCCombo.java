/*
 * Builds an editable combo from a `Text` and an arrow `Button` in a two-column grid, plus a
 * borderless popup shell holding a two-column `Table`. The entries live in `items` as text and
 * description pairs. `setDropped` refills the table from that list on each opening, so added or
 * removed entries show on the next drop. Choosing a row copies its first column into the field,
 * closes the popup and returns focus to the field. Closing hides the popup rather than disposing
 * it; it is disposed together with the combo.
 */
package com.zaltenex.swt;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * An editable combo whose drop-down list shows each entry with a description in a second column;
 * choosing an entry puts its text into the field. The field's Modify events are sent by the combo.
 */
public class IzCCombo extends Composite {

	private final Text text;
	private final Button arrow;
	private final ArrayList<String[]> items = new ArrayList<>();
	private Shell popup;
	private Table table;

	public IzCCombo(Composite parent, int style) {
		// Only the `BORDER` and `FLAT` bits of the style reach the composite; any other style bits
		// are dropped.
		super(parent, style & (SWT.BORDER | SWT.FLAT));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		text = new Text(this, SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The combo sends a new empty `Event`, so its Modify listeners learn only that the text
		// changed, not the field's event details.
		text.addListener(SWT.Modify, event -> notifyListeners(SWT.Modify, new Event()));
		text.addListener(SWT.KeyDown, event -> {
			if (event.keyCode == SWT.ARROW_DOWN && (event.stateMask & SWT.ALT) != 0) {
				setDropped(true);
			} else if (event.keyCode == SWT.ESC) {
				setDropped(false);
			}
		});

		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		arrow.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		arrow.addListener(SWT.Selection, event -> setDropped(!isDropped()));

		addListener(SWT.Dispose, event -> {
			if (popup != null && !popup.isDisposed()) {
				popup.dispose();
			}
		});
	}

	/** Adds an entry: element 0 is the text, element 1 (if any) its description. */
	public void add(String[] entry) {
		// Each entry is copied into a new two-element array. A one-element entry gets an empty
		// description, and elements past index 1 are ignored. The entry must have at least one
		// element.
		items.add(new String[] { entry[0], entry.length > 1 ? entry[1] : "" });
	}

	/** Adds an entry with its description. */
	public void add(String entry, String description) {
		items.add(new String[] { entry, description != null ? description : "" });
	}

	public void removeAll() {
		items.clear();
		// Closing here stops an open list from still showing entries that were just cleared.
		setDropped(false);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String string) {
		text.setText(string);
	}

	/** The selection of the field: x is the start, y the end. */
	public Point getSelection() {
		return text.getSelection();
	}

	public void setSelection(Point selection) {
		text.setSelection(selection);
	}

	/** True while the drop-down list is open. */
	public boolean isDropped() {
		return popup != null && !popup.isDisposed() && popup.isVisible();
	}

	private void setDropped(boolean drop) {
		if (!drop) {
			if (isDropped()) {
				popup.setVisible(false);
			}
			return;
		}
		// With no entries, or while the combo is disabled, the arrow and Alt+Down do nothing.
		if (items.isEmpty() || !isEnabled()) {
			return;
		}
		// The popup and table are built once and reused; they are rebuilt only if the popup has
		// been disposed.
		if (popup == null || popup.isDisposed()) {
			popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
			popup.setLayout(new FillLayout());
			table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
			new TableColumn(table, SWT.LEFT);
			new TableColumn(table, SWT.LEFT);
			table.addListener(SWT.DefaultSelection, event -> choose());
			table.addListener(SWT.MouseUp, event -> choose());
			table.addListener(SWT.KeyDown, event -> {
				if (event.keyCode == SWT.ESC) {
					setDropped(false);
					text.setFocus();
				}
			});
			// Hiding on Deactivate is put off with `asyncExec`, so it happens after the
			// deactivation event has been handled rather than inside it.
			popup.addListener(SWT.Deactivate, event -> getDisplay().asyncExec(() -> setDropped(false)));
		}
		// Rows are rebuilt from `items` on every opening, and each column is then packed to its
		// widest cell.
		table.removeAll();
		for (String[] entry : items) {
			new TableItem(table, SWT.NONE).setText(entry);
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		// Maps the combo's bounds from its parent into display coordinates, so the popup opens
		// just below the combo and at least as wide as it.
		Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
		Point size = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Caps the list at about 12 rows. For example, 30 rows of 20 px would need 600 px but get
		// 240, and the rest is reached by scrolling.
		int height = Math.min(size.y, table.getItemHeight() * 12);
		popup.setBounds(bounds.x, bounds.y + bounds.height, Math.max(bounds.width, size.x), height);
		popup.setVisible(true);
		// Focus moves to the table so that the arrow keys, Return and Esc act on the list.
		table.setFocus();
	}

	private void choose() {
		int index = table.getSelectionIndex();
		// The range check turns a click with no row selected (index -1) into a no-op.
		if (index >= 0 && index < items.size()) {
			String value = items.get(index)[0];
			setDropped(false);
			text.setText(value);
			// Puts the caret after the chosen text.
			text.setSelection(value.length());
			text.setFocus();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		arrow.setEnabled(enabled);
		// Disabling the combo also closes an open list.
		if (!enabled) {
			setDropped(false);
		}
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		text.setForeground(color);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setToolTipText(String string) {
		super.setToolTipText(string);
		text.setToolTipText(string);
	}

	@Override
	public boolean setFocus() {
		// Focus always goes to the text field, the part that takes typing.
		return text.setFocus();
	}
}
