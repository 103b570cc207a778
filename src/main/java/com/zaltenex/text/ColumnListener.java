/*
 * Selection listener for one table column header that sorts the table by that column. Clicking the
 * column that is already sorted reverses the direction, and clicking another column makes it the
 * sort column in ascending order. It then hands the column index to the comparator and refreshes
 * the viewer to re-sort.
 */
package com.zaltenex.text;

import com.zaltenex.jface.TooltipTableViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ColumnListener extends SelectionAdapter
{
	private final TooltipTableViewer viewer;
	private final TableComparator comparator;
	private final int columnIndex;
	
	public ColumnListener(TooltipTableViewer viewer, final int columnIndex, TableComparator comparator)
	{
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		this.comparator = comparator;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		Table table = viewer.getTable();
		TableColumn oldColumn = table.getSortColumn();
		TableColumn column = table.getColumn(columnIndex);
		int dir = table.getSortDirection();
		table.setSortDirection((dir == SWT.UP) ? SWT.DOWN : SWT.UP);
		// Example: column 2 sorted UP and clicked again gives DOWN; clicking column 3 instead
		// gives UP with column 3 as sort column.
		if (oldColumn == column)
		{
			dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
		}
		else
		{
			dir = SWT.UP;
			table.setSortColumn(column);
		}
		comparator.setSortColumn(columnIndex);
		// This direction replaces the one set above.
		table.setSortDirection(dir);
		// Refresh makes the viewer sort its rows again.
		viewer.refresh();
	}

}
