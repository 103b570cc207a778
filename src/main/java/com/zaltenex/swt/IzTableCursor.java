package com.zaltenex.swt;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The cell cursor of a table.
 */
public class IzTableCursor extends TableCursor {

	public IzTableCursor(Table parent, int style) {
		super(parent, style);
	}

	/**
	 * Lets the cursor work with the rows selected in the table: moving the cursor selects its row
	 * (Shift and Ctrl extend the selection as in the table), the viewer hears of the new selection,
	 * and a double click or Return on the cursor runs the action.
	 *
	 * @param viewer the viewer of the cursor's table
	 * @param cursor the cursor
	 * @param doubleClick run on a double click or Return on the cursor
	 */
	public static void initializeFullMultiTableSelection(TableViewer viewer, IzTableCursor cursor, Runnable doubleClick) {
		Table table = viewer.getTable();
		// The anchor sits in an array so the listeners can change it. It is -1 until a click on a
		// row or a plain move.
		int[] anchor = { -1 };

		cursor.addListener(SWT.Selection, event -> {
			TableItem row = cursor.getRow();
			if (row == null) {
				return;
			}
			int index = table.indexOf(row);
			int state = event.stateMask;
			// Shift selects a range only in a MULTI table with an anchor. The anchor stays put, so
			// with anchor 2 and the cursor on 5, rows 2 to 5 are selected.
			if ((state & SWT.SHIFT) != 0 && anchor[0] >= 0 && (table.getStyle() & SWT.MULTI) != 0) {
				table.setSelection(Math.min(anchor[0], index), Math.max(anchor[0], index));
			} else if ((state & SWT.MOD1) != 0 && (table.getStyle() & SWT.MULTI) != 0) {
				if (table.isSelected(index)) {
					table.deselect(index);
				} else {
					table.select(index);
				}
				anchor[0] = index;
			} else {
				table.setSelection(index);
				anchor[0] = index;
			}
			// The table does not report selections made by code; the viewer is told through it.
			Event selection = new Event();
			selection.item = row;
			table.notifyListeners(SWT.Selection, selection);
		});

		cursor.addListener(SWT.DefaultSelection, event -> doubleClick.run());
		cursor.addListener(SWT.MouseDoubleClick, event -> doubleClick.run());

		// A click into the table is the anchor of a later Shift selection.
		table.addListener(SWT.MouseDown, event -> {
			// A click below the last row leaves the anchor unchanged.
			TableItem item = table.getItem(new Point(event.x, event.y));
			if (item != null) {
				anchor[0] = table.indexOf(item);
			}
		});
	}
}
