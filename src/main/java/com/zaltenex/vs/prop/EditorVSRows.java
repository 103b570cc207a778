package com.zaltenex.vs.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VSRows;

import java.util.ArrayList;

public class EditorVSRows extends VSRows implements IPropDesigner {

	private VirtualSpaceDesignerProp designer;

	/**
	 * Default constructor.
	 */
	public EditorVSRows() {
		super();
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Constructor used to create a new object.
	 */
	public EditorVSRows(Atom name) {
		super(name);
		designer = new VirtualSpaceDesignerProp(this);
	}

	@Override
	public EditorVSRow createRow() {
		return new EditorVSRow(createUniqueAtom(""));
	}

	@Override
	public EditorVSRow[] getRows() {
		return getProps(EditorVSRow.class);
	}

	/**
	 * Override to access specific Row class methods
	 */
	public EditorVSTable getTable() {
		return (EditorVSTable) super.getTable();
	}

	/**
	 * Return the given row
	 */
	public EditorVSRow getRow(int rowIndex) {
		return (EditorVSRow) super.getRow(rowIndex);
	}

	/**
	 * Get associated designer property
	 */
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Override: clone designer
	 */
	public EditorVSRows clone() {
		EditorVSRows clon = (EditorVSRows) super.clone();
		clon.designer = new VirtualSpaceDesignerProp(clon);
		return clon;
	}

	/**
	 * Collect the fields at given column index of all rows, optionally
	 * removing them from the rows and returning copies
	 */
	EditorVSField[] collectFieldsAt(int index, boolean remove) {
		// Entries stay aligned with rows: element i belongs to row i, null where a row lacks the
		// column.
		ArrayList<EditorVSField> lcopy = new ArrayList<EditorVSField>();
		for (EditorVSRow row : getRows()) {
			EditorVSField field = row.getField(index);
			if (remove && field != null) {
				// With remove, a detached copy is returned and the original leaves the row;
				// without remove the live field is returned.
				EditorVSField copy = field.clone();
				row.removeProp2(field);
				field = copy;
			}
			lcopy.add(field);
		}
		return lcopy.toArray(new EditorVSField[lcopy.size()]);
	}

	/**
	 * Verify row selections against the table's selection type
	 */
	public boolean verify(PropVerification pv) {
		// Verify at propcontainer level.
		if (!super.verify(pv))
			return false;

		// Selection check
		EditorVSTable table = getTable();
		if (table != null) {
			int selectionType = table.getSelectionType();
			boolean selected = false;
			// Only tables with selection type 0 or 1 get the selection check.
			if (selectionType == 0 || selectionType == 1) {
				// Multiple selections check
				for (EditorVSRow row : getRows()) {
					BoolProp selProp = row.getProp(Atom.SELECTED,
							BoolProp.class);
					if (selProp != null && selProp.getBool()) {
						// Every selected row after the first adds a warning, so three selected
						// rows give two warnings; with type 0 every selected row adds one.
						if (selected || selectionType == 0) {
							pv.add(new PropVerificationError(
									"1-sel",
									PropVerificationError.Severity.WARNING,
									"Selection",
									selProp,
									selectionType == 1 ? "Multiple rows selected in a single selection table"
											: "Row selected in no-selection table",
									new String[0]));
						}
						selected = true;
					}
				}
			}
		}

		// Selection problems are warnings only and never fail verification.
		return true;
	}
}
