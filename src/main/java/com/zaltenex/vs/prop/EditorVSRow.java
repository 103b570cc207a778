package com.zaltenex.vs.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;

/**
 * Editor-side table row, holding either column headers or fields.
 */
public class EditorVSRow extends VSRow implements IPropDesigner {
	/**
	 * Default constructor.
	 */
	public EditorVSRow() {
		super();
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Constructor used to create a new object.
	 */
	public EditorVSRow(Atom name) {
		super(name);
		designer = new VirtualSpaceDesignerProp(this);
	}

	public EditorVSRow(Atom name, VSField[] ciProps) throws PropException {
		super(name, ciProps);
		designer = new VirtualSpaceDesignerProp(this);
	}

	public EditorVSRow(Atom name, VSColumnHeader[] columnHeaders)
			throws PropException {
		super(name, columnHeaders);
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Named with a unique atom so the new field cannot clash with existing children.
	 */
	@Override
	public EditorVSField createField() {
		return new EditorVSField(createUniqueAtom(""));
	}

	/**
	 * Return containing virtual space
	 */
	public EditorVirtualSpace getVirtualSpace() {
		return (EditorVirtualSpace) super.getVirtualSpace();
	}

	/**
	 * Property: get associated designer property
	 */
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Override: clone designer
	 */
	public EditorVSRow clone() {
		EditorVSRow clon = (EditorVSRow) super.clone();
		clon.designer = new VirtualSpaceDesignerProp(clon);
		return clon;
	}

	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);

		if (isColumnHeader()) {
			switch (event.getEventID()) {
			case 7: { // property moved
				PropMoveEvent me = (PropMoveEvent) event;
				// Only the destination row acts, and only for headers coming from another row, so
				// the fields move once per header move.
				if (me.getSource() instanceof EditorVSColumnHeader) {
					EditorVSColumnHeader h = (EditorVSColumnHeader) me
							.getSource();
					PropCnr oldContainer = me.getOldContainer();
					if (h.getParent() == this
							&& oldContainer instanceof EditorVSRow) {
						// Set or delete all fields under the header at the
						// index corresponding to the old order.
						EditorVSRow oldRow = (EditorVSRow) oldContainer;
						moveColumnFields(h, oldRow, me.getOldAtom(),
								me.getOldContainerProps());
					}
				}
				break;
			}
			case 8: { // properties reordered
				if (event.getSource() == this)
					reorderColumns((PropReorderEvent) event);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Move column fields from one table to another to correspond to header
	 * move.
	 */
	private void moveColumnFields(EditorVSColumnHeader movedHeader,
			EditorVSRow oldRow, Atom oldAtom, GProp[] oldProps) {
		// Moved headers logically exchange fields
		EditorVSTable oldTable = oldRow.getTable();
		EditorVSTable newTable = getTable();
		assert oldTable != newTable : "Move propery event fired for column "
				+ "move within SAME table";

		// Collect fields and remove them from old columns
		int oldIndex = 0;
		// Counts only headers before the moved one in the old order; for old props [A, x, B, C]
		// moving C gives oldIndex 2.
		loop: for (GProp p : oldProps) {
			if (p.getPropAtom().equals(oldAtom))
				break loop;
			if (p instanceof EditorVSColumnHeader)
				++oldIndex;
		}
		// Fields are removed as copies, one per old row; rows without a field at that column give
		// null.
		EditorVSField[] oldFields = oldTable.getRowsContainer()
				.collectFieldsAt(oldIndex, true);

		// Remove all rows if the last column was moved
		if (oldTable.getColumnCount() == 0) {
			try {
				oldTable.getRowsContainer().removeAllProps();
			} catch (PropException e) {
				throw new InternalError("Shouldn't be");
			}
		}

		// Add fields into the new rows at the new index
		EditorVSRows newRows = newTable.getRowsContainer();
		EditorVSRow[] rows = newRows.getRows();
		int newIndex = movedHeader.getColumnIndex();
		// Runs over the longer list: extra old fields get new rows, and extra new rows get empty
		// fields. With 3 fields and 1 row, 2 rows are created.
		for (int i = 0, len = Math.max(rows.length, oldFields.length); i < len; ++i) {
			EditorVSField field = i < oldFields.length && oldFields[i] != null ? oldFields[i]
					: movedHeader.createEmptyField();
			EditorVSRow row = i < rows.length ? rows[i] : null;
			if (row == null) {
				// Create and insert new row
				row = new EditorVSRow(newRows.createUniqueAtom(""));
				// Padding to newIndex lets insertField place the field at the header's column.
				row.ensureFieldCount(newIndex, null);
				newRows.addProp2(row);
			}
			row.insertField(field, newIndex, null);
		}
	}

	/**
	 * Reorder columns in rows, copying field values, to correspond to column
	 * reorder.
	 */
	private void reorderColumns(PropReorderEvent pre) {
		// The fields in the columns should move to correspond to reorder
		GProp[] oldPropArr = pre.getOldPropertyArray();

		// Collect current field values in columns that will be replaced or
		// deleted
		EditorVSRows rows = getTable().getRowsContainer();
		int columnCount = getColumnCount();
		EditorVSField[][] oldFields = new EditorVSField[columnCount][];
		int i = 0;
		EditorVSColumnHeader[] columnHeaders = getColumnHeaders();
		for (EditorVSColumnHeader h : columnHeaders) {
			int oldIndex = 0;
			loop: for (GProp p : oldPropArr) {
				// Position among headers only in the pre-reorder array; non-header props are not
				// counted.
				if (p == h)
					break loop;
				if (p instanceof EditorVSColumnHeader)
					++oldIndex;
			}
			oldFields[i++] = rows.collectFieldsAt(oldIndex, false);
		}

		// Fields are renamed "0", "1", ... by their new column index.
		Atom[] colNames = new Atom[columnCount];
		for (i = columnCount; --i >= 0;) {
			colNames[i] = Atom.get(Integer.toString(i));
		}

		// Reassign the replacement fields into cloned versions of current rows
		EditorVSField[] reFields = new EditorVSField[columnCount];
		int index = 0;
		for (EditorVSRow row : rows.getRows()) {
			for (i = columnCount; --i >= 0;) {
				// index matches the row order of collectFieldsAt, since both iterate getRows().
				EditorVSField oldField = oldFields[i][index];
				EditorVSField reField;
				// A row that had no field in that column gets an empty field from the header.
				if (oldField == null) {
					reField = columnHeaders[i].createEmptyField(colNames[i]);
				} else {
					// Clones are inserted because the old field objects still belong to the row
					// being replaced.
					reField = oldField.clone();
					reField.renameProp2(colNames[i]);
				}
				reFields[i] = reField;
			}
			row.replaceFields(reFields);
			++index;
		}
	}

	/**
	 * Insert a column header at the given column index.
	 */
	void insertColumnHeader(EditorVSColumnHeader col, int colIndex,
			ComplexOperation complexOp) {
		// Only header rows take column headers; other rows ignore the call.
		if (isColumnHeader()) {
			int insertColIndex = getInsertIndex(colIndex);
			if (insertColIndex >= 0) {
				complexOp.insertProp(this, col, insertColIndex);
			} else {
				// A negative insert index logs and inserts nothing.
				severe("Couldn't find insert column index " + colIndex);
			}
		}
	}

	/**
	 * Replace all fields with the given set
	 */
	void replaceFields(EditorVSField[] reFields) {
		// Delete and replace
		for (GProp p : getProps()) {
			// Only fields are removed; column headers and other children stay.
			if (p instanceof EditorVSField)
				removeProp2(p);
		}

		// Set up anew
		for (EditorVSField f : reFields) {
			addProp2(f);
		}
	}

	/**
	 * Return containing table. Override base class to do downcast to specific
	 * subclass.
	 */
	public EditorVSTable getTable() {
		return (EditorVSTable) super.getTable();
	}

	/**
	 * Return column header at given index or null
	 */
	public EditorVSColumnHeader getColumnHeader(int index) {
		EditorVSColumnHeader[] columnHeaders = getColumnHeaders();
		// Out-of-range indexes, including negative ones, return null.
		return (index >= 0 && index < columnHeaders.length) ? columnHeaders[index]
				: null;
	}

	/**
	 * Return column headers. Override base class to do downcast to specific
	 * subclass.
	 */
	public EditorVSColumnHeader[] getColumnHeaders() {
		return getProps(EditorVSColumnHeader.class);
	}

	/**
	 * Return all direct non-column-header fields. Override base class to do
	 * downcast to specific subclass.
	 */
	public EditorVSField[] getFields() {
		return getProps(EditorVSField.class);
	}

	/**
	 * Return field at given index. Override base class to do downcast to
	 * specific subclass.
	 */
	public EditorVSField getField(int colIndex) {
		return (EditorVSField) super.getField(colIndex);
	}

	public Class[] getPossibleChildren() {
		return possibleChildClasses;
	}

	// Declared types of property children
	private static final Class<?>[] possibleChildClasses = {
			EditorVSColumnHeader.class };

	// Properties
	private VirtualSpaceDesignerProp designer;
}
