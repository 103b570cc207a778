// Stand-in for the runtime library type com.galvedor.prop.vs.VSRows (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * The rows of a VS table (child {@link Atom#ROWS} of the table). Tells the table and column
 * listeners of rows added and removed.
 */
public class VSRows extends PropCnr {
	
	public VSRows() {
	}
	
	public VSRows(Atom name) {
		super(name);
	}
	
	@Override
	public VSRows clone() {
		try {
			return (VSRows) super.clone();
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	/**
	 * A new row with a name unique in the container.
	 */
	public VSRow createRow() {
		return new VSRow(createUniqueAtom(""));
	}
	
	/**
	 * The table of the rows, or null.
	 */
	public VSTable getTable() {
		PropCnr p = getParent();
		return (p instanceof VSTable) ? (VSTable) p : null;
	}
	
	public VSRow[] getRows() {
		return getProps(VSRow.class);
	}
	
	/**
	 * The row at the index, or null.
	 */
	public VSRow getRow(int rowIndex) {
		VSRow[] rows = getRows();
		return (rowIndex >= 0 && rowIndex < rows.length) ? rows[rowIndex] : null;
	}
	
	public int getRowCount() {
		return getRows().length;
	}
	
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if (!(event instanceof PropCnrEvent) || (((PropCnrEvent) event).getContainer() != this)) {
			return;
		}
		GProp<?> p = ((PropCnrEvent) event).getProperty();
		VSTable table = getTable();
		if (!(p instanceof VSRow) || (table == null)) {
			return;
		}
		VSRow row = (VSRow) p;
		boolean added = event.getEventID() == 2;
		int index = added ? row.getRowIndex() : -1;
		for (IVSTableListener l : table.getTableListeners()) {
			if (added) {
				l.onRowAdded(row, index);
			}
			else {
				l.onRowRemoved(row, index);
			}
		}
		for (VSColumnHeader column : table.getColumnHeaders()) {
			for (IVSColumnListener l : column.getColumnListeners()) {
				if (added) {
					l.onRowAdded(column, row, index);
				}
				else {
					l.onRowRemoved(column, row, index);
				}
			}
		}
	}
	
}
