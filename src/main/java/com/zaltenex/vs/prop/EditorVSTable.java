/*
 * Editor-side table inside a virtual space: it makes the header, rows and fields the editor
 * subclasses and gives each instance its own designer. Column paste, removal and insertion are
 * recorded as steps in a ComplexOperation. pasteColumns checks every source header, calls
 * insertColumn once per header at consecutive indexes, then passes the operation to
 * PropHelper.executeOperation. insertColumn expects a source header to carry a ROWS child whose
 * rows hold the column's values in field 0, and spreads those values over this table's rows.
 * createTable builds a new table and its headers from column data, and verify warns when a table
 * has no columns.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.zaltenex.vs.CreateColumnData;
import com.zaltenex.vs.TablePanel;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;

import org.eclipse.swt.widgets.Shell;

public class EditorVSTable extends VSTable implements IUICreationFromVS, IEVSComponent, IBackReferenceProvider {
	
	/**
	 * One designer per table; clone replaces it, so a copy gets a designer bound to the copy.
	 */
	private VirtualSpaceDesignerProp designer;
	
	public EditorVSTable() {
		designer = new VirtualSpaceDesignerProp(this);
	}
	
	public EditorVSTable(Atom atom) {
		super(atom);
		designer = new VirtualSpaceDesignerProp(this);
	}
	
	@Override
	public EditorVirtualSpace getVirtualSpace() {
		return (EditorVirtualSpace) super.getVirtualSpace();
	}
	
	@Override
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public EditorVSTable clone() {
		EditorVSTable copy = (EditorVSTable) super.clone();
		// The designer is rebuilt around the copy so that it is bound to the copy rather than to
		// the source table.
		copy.designer = new VirtualSpaceDesignerProp(copy);
		return copy;
	}
	
	@Override
	protected EditorVSRows createRows() {
		return new EditorVSRows(Atom.ROWS);
	}
	
	protected VSRow createHeader() {
		return new EditorVSRow(Atom.HEADER);
	}
	
	protected VSRow createRow(Atom atom, VSField[] fields) throws PropException {
		return new EditorVSRow(atom, fields);
	}
	
	protected VSRow createRow(Atom atom, VSColumnHeader[] headers) throws PropException {
		return new EditorVSRow(atom, headers);
	}
	
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		// Only a change of this table's ATOM_IGNORE_UI_FOCUS property queues a re-verification of
		// the designer's panels.
		if (event.isPropertyChange(this, ATOM_IGNORE_UI_FOCUS)) {
			designer.queueVerifyPanels();
		}
	}
	
	protected void onListenerChanged(IVSTableListener listener) {
		// A change to a TablePanel listener is ignored; any other change hands the full listener
		// array to each registered TablePanel.
		if (listener instanceof TablePanel) { return; }
		IVSTableListener[] array = getTableListeners();
		for (IVSTableListener l : array) {
			if (l instanceof TablePanel) {
				((TablePanel) l).onConnections(array);
			}
		}
	}
	
	@Override
	public PropCnr getBaseJavaReference() {
		return this;
	}
	
	@Override
	public String isBackReferenceValid(AnnotationType type, String methodName, boolean isRequired) {
		return "Unsupported VSTable annotation '" + type.name() + "'";
	}
	
	@Override
	public EditorVSRow getHeader() {
		return (EditorVSRow) super.getHeader();
	}
	
	@Override
	public EditorVSColumnHeader[] getColumnHeaders() {
		return getHeader().getColumnHeaders();
	}
	
	@Override
	public EditorVSColumnHeader getColumnHeader(int index) {
		return (EditorVSColumnHeader) super.getColumnHeader(index);
	}
	
	@Override
	public EditorVSRows getRowsContainer() {
		return (EditorVSRows) super.getRowsContainer();
	}
	
	@Override
	public EditorVSRow getRow(int index) {
		return (EditorVSRow) super.getRow(index);
	}
	
	@Override
	public EditorVSRow[] getRows() {
		return ((EditorVSRows) super.getRowsContainer()).getRows();
	}
	
	// Checks whether the props can be pasted as columns; when doPaste is set, also inserts them at idx.
	boolean pasteColumns(boolean doPaste, int idx, GProp<?>[] srcs, String name, IPropUndoRedo undoRedo) {
		// The clone keeps srcs untouched; an entry is swapped for a copy only when its header
		// already resolves to itself here, so insertColumn never works on this table's own live
		// header.
		GProp<?>[] copy = srcs.clone();
		int i = 0;
		for (GProp<?> p : srcs) {
			if (!(p instanceof EditorVSColumnHeader)) { return false; }
			EditorVSColumnHeader ch = (EditorVSColumnHeader) p;
			GProp<?> ppTest = getPropFromPath(ch.getFullPropName());
			// A header that does not resolve to itself by path in this table must carry a ROWS
			// child with its values, or the whole paste is refused.
			if (ppTest != ch) {
				EditorVSRows vsRows = ch.getProp(Atom.ROWS, EditorVSRows.class);
				if (vsRows == null) { return false; }
			} else if (doPaste) {
				copy[i] = ch.getCopyProperty();
			}
			i++;
		}
		// With doPaste false, the method only reports whether every source qualifies, and no
		// operation is built.
		if (doPaste) {
			ComplexOperation operation = new ComplexOperation(
					(copy.length == 1) ? name + " column" : name + " " + copy.length + " columns", null, undoRedo);
			for (GProp<?> colH : copy) {
				// idx advances so the columns keep their order (pasting three at 2 fills 2, 3, 4);
				// the first failed insert stops the loop, and steps already added are still
				// executed.
				if (!insertColumn((EditorVSColumnHeader) colH, idx, operation)) { break; }
				idx++;
			}
			PropHelper.executeOperation((Shell) undoRedo.getShell(), operation);
		}
		return true;
	}
	
	/**
	 * Returns a copy of the removed header only when copy is set, and null when there is no header
	 * at index.
	 */
	EditorVSColumnHeader removeColumn(int index, ComplexOperation operation, boolean copy) {
		EditorVSColumnHeader ch = getHeader().getColumnHeader(index);
		if (ch == null) { return null; }
		EditorVSColumnHeader result = copy ? (EditorVSColumnHeader) ch.getCopyProperty() : null; 
		operation.removeProp(ch);
		EditorVSRow[] aRows = getRows();
		// When getColumnCount() reports zero here, whole rows are removed from last to first;
		// otherwise only the field at index is removed from each row.
		if (getColumnCount() == 0) {
			for (int i = aRows.length; --i >= 0;) {
				operation.removeProp(aRows[i]);
			}
		} else {
			for (EditorVSRow r : aRows) {
				EditorVSField f = r.getField(index);
				if (f != null) {
					operation.removeProp(f);
				}
			}
		}
		return result;
	}

	boolean insertColumn(EditorVSColumnHeader colHeader, int idx, ComplexOperation operation) {
		// The source header is cloned so the paste never alters it.
		EditorVSColumnHeader newColH = colHeader.clone();
		
		// Without a ROWS child there are no column values, and false is returned before anything
		// is added to the operation.
		EditorVSRows vsRows = newColH.getProp(Atom.ROWS, EditorVSRows.class);
		if (vsRows == null) { return false; }
		EditorVSRows rows = getRowsContainer();
		EditorVSRows newRows = vsRows.clone();
		// The values are kept in the cloned newRows, and the ROWS child is detached so the header
		// row receives only the header.
		newColH.removeProp2(vsRows);
		
		EditorVSRow header = getHeader();
		// A name clash in the header row is resolved by renaming to a copy atom; a PropException
		// here is treated as impossible.
		if (header.containsProp(newColH.getPropAtom())) {
			try {
				newColH.renameProp(header.createCopyOfAtom(newColH.getPropAtom()));
			} catch (PropException e) {
				throw new InternalError("Shouldn't be", e);
			}
		}
		header.insertColumnHeader(newColH, idx, operation);
		
		EditorVSField emptyField = null;
		
		EditorVSRow[] aRow = getRows();
		EditorVSRow[] aNewRow = newRows.getRows();
		// With 3 table rows and 5 source rows, two new rows are added; with 5 table rows and 3
		// source rows, the last two get an empty field.
		int max = Math.max(aRow.length, aNewRow.length);
		for (int i = 0; i < max; i++) {
			EditorVSField field = i < aNewRow.length ? aNewRow[i].getField(0) : null;
			if (field == null) {
				// The empty field is created once and cloned on each use.
				if (emptyField == null) {
					emptyField = newColH.createEmptyField();
				}
				field = emptyField;
			}
			// Each row gets its own field instance, even when the source is the shared empty
			// field.
			field = field.clone();
			EditorVSRow row = i < aRow.length ? aRow[i] : null;
			if (row == null) {
				row = new EditorVSRow(rows.createUniqueAtom(""));
				// A new row is first sized to idx fields so that the insert position exists.
				row.ensureFieldCount(idx, null);
				operation.addProp(rows, row);
			}
			row.insertField(field, idx, operation);
		}
		return true;
	}
	
	/**************************************** Extends ****************************************/
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		// Only EditorVSTable is offered as a class this table can extend.
		return selfClassArray;
	}
	
	private static final Class<?>[] selfClassArray = new Class<?>[] { EditorVSTable.class };
	
	/**************************************** Creation ****************************************/
	@Override
	public boolean verify(PropVerification verification) {
		// A missing column is only a warning, so verification still returns true.
		if (!super.verify(verification)) { return false; }
		if (getColumnCount() == 0) {
			PropVerificationError error = new PropVerificationError("column", PropVerificationError.Severity.WARNING, "Columns", this, "Missing table columns");
			verification.add(error);
		}
		return true;
	}
	
	public static EditorVSTable createTable(PropCnr container, String name, CreateColumnData[] aColumnData) {
		// Only a virtual space or a group may hold the new table.
		if ((!(container instanceof EditorVirtualSpace)) && (!(container instanceof EditorVSGroup))) {
			throw new IllegalArgumentException("Invalid parent class");
		}
		Atom atom = container.createUniqueAtom(Atom.createValidName(name, false));
		EditorVSTable result = new EditorVSTable(atom);
		EditorVSRow header = result.getHeader();
		for (CreateColumnData data : aColumnData) {
			Atom ca = header.createUniqueAtom(data.name);
			// The caller's data.name is overwritten with the unique name actually used.
			data.name = ca.getAtomName();
			EditorVSColumnHeader eCol = new EditorVSColumnHeader(ca);
			if (data.dataType != null) {
				eCol.setValueType(data.dataType);
			}
			// NULL is set to false only when nulls are disallowed; otherwise the header keeps its
			// default.
			if (!data.isNullAllowed) {
				eCol.setBool(Atom.NULL, false);
			}
			if (data.description != null) {
				eCol.setString(Atom.DESCR, data.description);
			}
			header.addProp2(eCol);
		}
		return result;
	}
	
}
