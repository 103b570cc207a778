/*
 * Sorts a Table's rows when one of its column headers is clicked. The constructor registers the
 * sorter on every column that exists at that moment and makes one comparator slot per column. Each
 * click flips or sets the sort direction, picks that column's comparator (Utilities.COLLATOR when
 * none was set) and reorders the rows by insertion sort. A row is moved by disposing it and
 * recreating it at its new index, copying its texts, images, fonts, colors, check and gray state,
 * data and the data entries named in columnKeys.
 */
package com.galvedor.swt;

import com.galvedor.Utilities;

import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableSorter implements Listener {
	/**
	 * Numbers are used as they are and Strings are parsed as doubles; any other type, or a String
	 * that fails to parse, compares as equal. Example: "2.5" against "10" gives signum(-7.5),
	 * which is -1.
	 */
	public static final Comparator<Object> NUMBER_COMPARATOR = (a, b) -> {
		try {
			Number p, q;
			if(a instanceof Number) {
				p = (Number)a;
			} else if(a instanceof String) {
				p = Double.parseDouble((String)a);
			} else {
				return 0;
			}
			if(b instanceof Number) {
				q = (Number)b;
			} else if(b instanceof String) {
				q = Double.parseDouble((String)b);
			} else {
				return 0;
			}
			return (int)Math.signum(p.doubleValue() - q.doubleValue());
		} catch(Exception e) {}
		return 0;
	};

	private final Comparator<Object>[] comparators;
	private final String[] columnKeys;

	@SuppressWarnings("unchecked")
	public TableSorter(Table table, String... columnKeys) {
		this.columnKeys = columnKeys;
		for(TableColumn column : table.getColumns()) {
			column.addListener(SWT.Selection, this);
		}
		// Sized once from the current column count, so setComparator must use an index below that
		// count; columns added later get neither a listener nor a slot.
		comparators = new Comparator[table.getColumnCount()];
	}

	public void setComparator(int column, Comparator<Object> comparator) {
		comparators[column] = comparator;
	}

	@Override
	public void handleEvent(Event event) {
		TableColumn column = (TableColumn)event.widget;
		Table table = column.getParent();
		TableColumn currentSortColumn = table.getSortColumn();
		int currentSortDirection = table.getSortDirection();
		int sortDirection;

		// A second click on the sorted column toggles UP and DOWN, while a click on a different
		// column always starts ascending.
		if(currentSortColumn == column) {
			sortDirection = currentSortDirection == SWT.UP ? SWT.DOWN : SWT.UP;
		} else {
			table.setSortColumn(column);
			sortDirection = SWT.UP;
		}

		table.setSortDirection(sortDirection);

		int colCount = table.getColumnCount();
		int columnIndex = 0;
		// Multiplying each compare result by -1 reverses the test below for descending order.
		int order = sortDirection == SWT.UP ? 1 : -1;

		for(TableColumn c : table.getColumns()) {
			if(c == column) {
				break;
			}
			columnIndex++;
		}

		@SuppressWarnings("unchecked")
        Comparator<Object> comparator = comparators[columnIndex];
		if(comparator == null) {
			comparator = Utilities.COLLATOR;
		}

		TableItem[] items = table.getItems();
		String[] itemData = new String[colCount];
		Image[] itemImage = new Image[colCount];
		Font[] itemFo = new Font[colCount];
		Color[] itemFg = new Color[colCount];
		Color[] itemBg = new Color[colCount];
		Object[] otherKeys = new Object[columnKeys.length];
		// For each row k, the scan looks for the first earlier row that v sorts strictly before,
		// and row k is moved there. Equal values never move, so their relative order is kept.
		// Example: ascending texts "B","A": at k=1 compare("A","B") is below 0, so "A" is
		// recreated at index 0.
		for(int k = 1, length = items.length; k < length; k++) {
			String v = items[k].getText(columnIndex);
			for(int i = 0; i < k; i++) {
				if(comparator.compare(v, items[i].getText(columnIndex)) * order < 0) {
					TableItem item = items[k];
					for(int h = colCount; --h>=0; ) {
						itemData[h] = item.getText(h);
						itemImage[h] = item.getImage(h);
						itemFo[h] = item.getFont(h);
						itemFg[h] = item.getForeground(h);
						itemBg[h] = item.getBackground(h);
					}
					Object itemData0 = item.getData();
					for(int h = columnKeys.length; --h>=0; ) {
						otherKeys[h] = item.getData(columnKeys[h]);
					}
					boolean itemCheck = item.getChecked();
					boolean itemGray = item.getGrayed();
					Font itemFont = item.getFont();
					Color itemForeground = item.getForeground();
					Color itemBackground = item.getBackground();
					int itemStyle = item.getStyle();
					item.dispose();
					TableItem newItem = new TableItem(table, itemStyle, i);
					newItem.setText(itemData);
					newItem.setImage(itemImage);
					newItem.setFont(itemFont);
					newItem.setForeground(itemForeground);
					newItem.setBackground(itemBackground);
					newItem.setChecked(itemCheck);
					newItem.setGrayed(itemGray);
					newItem.setData(itemData0);
					for(int h = colCount; --h>=0; ) {
						newItem.setFont(h, itemFo[h]);
						newItem.setForeground(h, itemFg[h]);
						newItem.setBackground(h, itemBg[h]);
					}
					for(int h = columnKeys.length; --h>=0; ) {
						newItem.setData(columnKeys[h], otherKeys[h]);
					}
					// Disposing and re-inserting shifts rows i to k-1 down by one and leaves the
					// old array holding a disposed item, so it is fetched again.
					items = table.getItems();
					break;
				}
			}
		}
	}
}
