// Stand-in for the runtime library type com.galvedor.prop.vs.VSRow (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.HashSet;

/**
 * A row of a VS table: the header row (child {@link Atom#HEADER} of the table) holds the column
 * headers, the rows of the rows container hold one field (cell) per column.
 */
public class VSRow extends VSComponent {
	
	public VSRow() {
	}
	
	public VSRow(Atom name) {
		super(name);
	}
	
	public VSRow(Atom name, VSField[] fields) throws PropException {
		super(name);
		for (VSField f : fields) {
			if (!addProp2(f)) {
				throw new PropException(this, "Cannot add field " + f.getPropName() + " to row " + name.getAtomName());
			}
		}
	}
	
	public VSRow(Atom name, VSColumnHeader[] columnHeaders) throws PropException {
		super(name);
		for (VSColumnHeader h : columnHeaders) {
			if (!addProp2(h)) {
				throw new PropException(this, "Cannot add column " + h.getPropName() + " to row " + name.getAtomName());
			}
		}
	}
	
	@Override
	public VSRow clone() {
		return (VSRow) super.clone();
	}
	
	/**
	 * A new field with a name unique in the row.
	 */
	public VSField createField() {
		return new VSField(createUniqueAtom(""));
	}
	
	/**
	 * The table of the row (header row or data row), or null.
	 */
	public VSTable getTable() {
		PropCnr p = getParent();
		if (p instanceof VSTable) {
			return (VSTable) p;
		}
		return (p instanceof VSRows) ? ((VSRows) p).getTable() : null;
	}
	
	/**
	 * True for the header row of a table.
	 */
	public boolean isColumnHeader() {
		return (getParent() instanceof VSTable) && Atom.HEADER.equals(getPropAtom());
	}
	
	/**
	 * The index of a data row in its rows container, or -1.
	 */
	public int getRowIndex() {
		PropCnr p = getParent();
		if (p instanceof VSRows) {
			VSRow[] rows = ((VSRows) p).getRows();
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == this) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public VSColumnHeader[] getColumnHeaders() {
		return getProps(VSColumnHeader.class);
	}
	
	public VSColumnHeader getColumnHeader(int index) {
		VSColumnHeader[] headers = getColumnHeaders();
		return (index >= 0 && index < headers.length) ? headers[index] : null;
	}
	
	public VSField[] getFields() {
		return getProps(VSField.class);
	}
	
	/**
	 * The field at the column index, or null.
	 */
	public VSField getField(int columnIndex) {
		VSField[] fields = getFields();
		return (columnIndex >= 0 && columnIndex < fields.length) ? fields[columnIndex] : null;
	}
	
	/**
	 * The number of columns: column headers of the header row, fields of a data row.
	 */
	public int getColumnCount() {
		return isColumnHeader() ? getColumnHeaders().length : getFields().length;
	}
	
	/**
	 * The index among all children at which the column at columnIndex is to be inserted (after
	 * the last column for the column count), or -1 when the column index is out of range.
	 */
	public int getInsertIndex(int columnIndex) {
		Class<?> type = isColumnHeader() ? VSColumnHeader.class : VSField.class;
		GProp<?>[] props = getProps();
		int column = 0;
		int afterLast = 0;
		for (int i = 0; i < props.length; i++) {
			if (type.isInstance(props[i])) {
				if (column == columnIndex) {
					return i;
				}
				column++;
				afterLast = i + 1;
			}
		}
		return (columnIndex == column) ? afterLast : -1;
	}
	
	/**
	 * Inserts a field (cell) at the column index, after padding the row with empty fields up to
	 * it; the field is renamed when its name is taken. Through the operation when one is given.
	 */
	public void insertField(VSField field, int columnIndex, IComplexOperation operation) {
		HashSet<Atom> taken = new HashSet<>();
		int index = padFields(columnIndex, operation, taken);
		Atom atom = field.getPropAtom();
		if ((atom == null) || containsProp(atom) || !taken.add(atom)) {
			rename(field, uniqueFieldAtom(taken));
		}
		insert(field, index, operation);
	}
	
	/**
	 * Adds empty fields until the row holds at least count fields; through the operation when one
	 * is given.
	 */
	public void ensureFieldCount(int count, IComplexOperation operation) {
		padFields(count, operation, new HashSet<>());
	}
	
	/**
	 * Adds empty fields (of the table's columns) until the row holds count fields.
	 *
	 * @return the child index at which the field of column count goes.
	 */
	private int padFields(int count, IComplexOperation operation, HashSet<Atom> taken) {
		int have = getFields().length;
		if (have >= count) {
			return getInsertIndex(count);
		}
		VSTable table = getTable();
		int index = getInsertIndex(have);
		for (int i = have; i < count; i++) {
			Atom atom = uniqueFieldAtom(taken);
			VSColumnHeader column = (table != null) ? table.getColumnHeader(i) : null;
			VSField field;
			if (column != null) {
				field = column.createEmptyField(atom);
			}
			else {
				field = createField();
				rename(field, atom);
			}
			insert(field, index++, operation);
		}
		return index;
	}
	
	/**
	 * A field name used neither by a child nor by a field about to be added.
	 */
	private Atom uniqueFieldAtom(HashSet<Atom> taken) {
		for (int n = 1;; n++) {
			Atom a = Atom.get(Integer.toString(n));
			if (!containsProp(a) && taken.add(a)) {
				return a;
			}
		}
	}
	
	private static void rename(VSField field, Atom atom) {
		try {
			field.renameProp(atom);
		}
		catch (PropException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	private void insert(VSField field, int index, IComplexOperation operation) {
		if (operation != null) {
			operation.insertProp(this, field, index);
			return;
		}
		try {
			insertProp(field, index);
		}
		catch (PropException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	//
	// State
	//
	
	@Override
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		VSTable table = getTable();
		if ((table != null) && !isColumnHeader()) {
			for (IVSTableListener l : table.getTableListeners()) {
				l.onRowStateChanged(this, state, isSet);
			}
		}
		super.fireStateChanged(state, isSet);
	}
	
}
