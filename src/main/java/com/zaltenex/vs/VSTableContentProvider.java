/*
 * Supplies the rows of an EditorVSTable to a JFace viewer as a tree one level deep, optionally
 * keeping only the first maxLines rows. inputChanged binds the viewer, the table and its rows
 * container, and moves the prop listener onto the new table. onEvent filters the table's property
 * events and triggers refreshTask, which refreshes the viewer later unless its control is gone.
 * dispose removes the listener.
 */
package com.zaltenex.vs;

import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.vs.prop.EditorVSRow;
import com.zaltenex.vs.prop.EditorVSRows;
import com.zaltenex.vs.prop.EditorVSTable;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class VSTableContentProvider implements EventListener, ITreeContentProvider
{
	private EditorVSTable table;
	private EditorVSRows rowsContainer;
	private Viewer viewer;
	/**
	 * Zero or negative means no limit, because getChildren truncates only when this is positive.
	 */
	private int maxLines;
	/**
	 * Several triggers from onEvent lead to one viewer refresh; the guard skips it once the
	 * control is null or disposed.
	 */
	private final InvokeSWTLater refreshTask = new InvokeSWTLater(50, () ->
	{
		Control control = viewer.getControl();
		if (control == null || control.isDisposed())
			return;
		viewer.refresh();
	});

	public void setMaxLines(int maxLines)
	{
		this.maxLines = maxLines;
	}

	@Override
	public void onEvent(GEvent event)
	{
		GProp source;
		Atom propAtom;
		// Only IDs 1, 2 and 3 are handled, and every other ID is ignored; a refresh is queued only
		// for a row, the rows container or a property whose atom is PATTERN.
		switch (event.getEventID())
		{
			case 1:
				source = event.getSource();
				propAtom = source.getPropAtom();
				if (!(source instanceof EditorVSRow) && !(source instanceof EditorVSRows) && !propAtom.equals(Atom.PATTERN))
					return;
				refreshTask.trigger();
				break;
			case 2:
			case 3:
				source = event.getSource();
				// For IDs 2 and 3 the atom comes from the event's property rather than its source,
				// and the container test is identity with this table's rowsContainer.
				propAtom = ((PropCnrEvent)event).getProperty().getPropAtom();
				if (source != rowsContainer && !(source instanceof EditorVSRow) && !propAtom.equals(Atom.PATTERN))
					return;
				refreshTask.trigger();
				break;
		}
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput instanceof EditorVSTable)
		{
			// Detaching from the old table first stops events for an input no longer shown;
			// non-table inputs leave the binding unchanged.
			if (table != null)
				table.removePropListener(this);
			this.viewer = viewer;
			this.table = (EditorVSTable)newInput;
			rowsContainer = table.getRowsContainer();
			table.addPropListener(this);
		}
	}

	@Override
	public void dispose()
	{
		if (table != null)
			table.removePropListener(this);
	}

	@Override
	public Object[] getElements(Object input)
	{
		return getChildren(input);
	}

	@Override
	public Object[] getChildren(Object parent)
	{
		// Identity with the bound table is the only case with rows, so the rows themselves report
		// no children.
		if (table != null && parent == table)
		{
			Object[] rows = rowsContainer.getRows();

			// Limit the lines if needed
			if (maxLines > 0 && rows.length > maxLines)
			{
				Object[] limited = new Object[maxLines];
				System.arraycopy(rows, 0, limited, 0, maxLines);
				rows = limited;
			}
			return rows;
		}

		return ContentProvider.EMPTY_ARRAY;
	}

	@Override
	public Object getParent(Object element)
	{
		if (element instanceof EditorVSRow)
			return table;
		return null;
	}

	@Override
	public boolean hasChildren(Object input)
	{
		if (table == null || input != table)
			return false;
		// Uses the container's property count, so maxLines has no effect here.
		return rowsContainer.getPropCount() > 0;
	}
}
