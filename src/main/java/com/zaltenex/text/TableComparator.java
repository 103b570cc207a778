/*
 * Sorts KStringProp rows by the text the label provider shows in the chosen column, compared with
 * the shared collator. The table's sort direction decides the order: SWT.UP sorts ascending and
 * any other direction reverses it. With SWT.NONE, or when either element is not a KStringProp, the
 * comparison returns 0 and the viewer keeps the existing order.
 */
package com.zaltenex.text;

import com.galvedor.Utilities;
import com.galvedor.prop.KStringProp;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;

public class TableComparator extends ViewerComparator
{
	private final TextTableLabelProvider labelProvider;

	private final Table table;

	/**
	 * The column passed to getColumnText; 0 sorts by property name.
	 */
	private int sortColumn;

	public TableComparator( TextTableLabelProvider labelProvider, Table table )
	{
		this.labelProvider = labelProvider;
		this.table = table;
	}

	public void setSortColumn( int column )
	{
		sortColumn = column;
	}

	@Override
	public int compare( Viewer viewer, Object object1, Object object2 )
	{
		int sortDirection = table.getSortDirection();
		if( sortDirection != SWT.NONE && object1 instanceof KStringProp && object2 instanceof KStringProp )
		{
			String label1 = labelProvider.getColumnText( object1, sortColumn );
			String label2 = labelProvider.getColumnText( object2, sortColumn );
			int comp = Utilities.COLLATOR.compare( label1, label2 );
			return sortDirection == SWT.UP ? comp : -comp;
		}
		return 0;
	}
}
