// Stand-in for the runtime library type com.galvedor.prop.vs.VSTable (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * A table of a VirtualSpace: a header row (child {@link Atom#HEADER}) of column headers and a rows
 * container (child {@link Atom#ROWS}) of rows of cells. The selection type ("selType") is 0 for
 * no selection, 1 for single and 2 for multiple.
 */
public class VSTable extends VSComponent {
	
	/**
	 * Integer property: the selection type.
	 */
	static final Atom SELECTION_TYPE = Atom.get("selType");
	
	public VSTable() {
	}
	
	public VSTable(Atom name) {
		super(name);
	}
	
	@Override
	public VSTable clone() {
		return (VSTable) super.clone();
	}
	
	//
	// Structure
	//
	
	protected VSRow createHeader() {
		return new VSRow(Atom.HEADER);
	}
	
	protected VSRows createRows() {
		return new VSRows(Atom.ROWS);
	}
	
	protected VSRow createRow(Atom atom, VSField[] fields) throws PropException {
		return new VSRow(atom, fields);
	}
	
	protected VSRow createRow(Atom atom, VSColumnHeader[] headers) throws PropException {
		return new VSRow(atom, headers);
	}
	
	/**
	 * The header row; created when missing.
	 */
	public VSRow getHeader() {
		VSRow header = getProp(Atom.HEADER, VSRow.class);
		if (header == null) {
			header = createHeader();
			addProp2(header);
		}
		return header;
	}
	
	/**
	 * The rows container; created when missing.
	 */
	public VSRows getRowsContainer() {
		VSRows rows = getProp(Atom.ROWS, VSRows.class);
		if (rows == null) {
			rows = createRows();
			addProp2(rows);
		}
		return rows;
	}
	
	public VSColumnHeader[] getColumnHeaders() {
		return getHeader().getColumnHeaders();
	}
	
	/**
	 * The column header at the index, or null.
	 */
	public VSColumnHeader getColumnHeader(int index) {
		return getHeader().getColumnHeader(index);
	}
	
	public int getColumnCount() {
		return getColumnHeaders().length;
	}
	
	public VSRow[] getRows() {
		return getRowsContainer().getRows();
	}
	
	/**
	 * The row at the index, or null.
	 */
	public VSRow getRow(int index) {
		return getRowsContainer().getRow(index);
	}
	
	public int getRowCount() {
		return getRowsContainer().getRowCount();
	}
	
	//
	// Selection
	//
	
	/**
	 * 0 no selection, 1 single, 2 multiple.
	 */
	public int getSelectionType() {
		return getInt(SELECTION_TYPE.getAtomName(), 0);
	}
	
	/**
	 * Tells the listeners of the selected rows: with single selection the index of the selected
	 * row (-1 for none), otherwise the selected state of each row.
	 */
	public void fireRowSelection() {
		VSRow[] rows = getRows();
		VSColumnHeader[] columns = getColumnHeaders();
		if (getSelectionType() == 1) {
			int selected = -1;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i].isSelected()) {
					selected = i;
					break;
				}
			}
			for (IVSTableListener l : getTableListeners()) {
				l.onSingleSelectionChanged(this, selected);
			}
			for (VSColumnHeader c : columns) {
				for (IVSColumnListener l : c.getColumnListeners()) {
					l.onSingleSelectionChanged(c, selected);
				}
			}
		}
		else {
			for (VSColumnHeader c : columns) {
				for (IVSColumnListener l : c.getColumnListeners()) {
					for (int i = 0; i < rows.length; i++) {
						l.onSelectionChanged(c, rows[i], i, rows[i].isSelected());
					}
				}
			}
		}
	}
	
	//
	// Listeners
	//
	
	public void addListener(IVSTableListener listener) {
		addVSListener(listener);
	}
	
	public void removeListener(IVSTableListener listener) {
		removeVSListener(listener);
	}
	
	/**
	 * The registered table listeners.
	 */
	public IVSTableListener[] getTableListeners() {
		return vsListeners(IVSTableListener.class);
	}
	
	/**
	 * Called after a table listener was registered or unregistered.
	 */
	protected void onListenerChanged(IVSTableListener listener) {
	}
	
	@Override
	void listenerChanged(Object listener) {
		if (listener instanceof IVSTableListener) {
			onListenerChanged((IVSTableListener) listener);
		}
	}
	
	@Override
	void onReferenceResolved(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSTableListener) {
			addVSListener(owner);
			((IVSTableListener) owner).onResolved(reference, this);
		}
		super.onReferenceResolved(reference, owner);
	}
	
	@Override
	void onReferenceBroken(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSTableListener) {
			removeVSListener(owner);
			((IVSTableListener) owner).onBroken(reference, this);
		}
		super.onReferenceBroken(reference, owner);
	}
	
	/**
	 * A change of the selection type: the table and column listeners are told.
	 */
	@Override
	void onChildChanged(GEvent event, GProp<?> child) {
		if (!SELECTION_TYPE.equals(child.getPropAtom())) {
			return;
		}
		for (IVSTableListener l : getTableListeners()) {
			l.onStateChanged(this, IVSComponentState.State.SELECTION_MODE_CHANGED, true);
		}
		for (VSColumnHeader c : getColumnHeaders()) {
			for (IVSColumnListener l : c.getColumnListeners()) {
				l.onStateChanged(c, IVSComponentState.State.SELECTION_MODE_CHANGED, true);
			}
		}
	}
	
	@Override
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		for (IVSTableListener l : getTableListeners()) {
			l.onStateChanged(this, state, isSet);
		}
		super.fireStateChanged(state, isSet);
	}
	
	@Override
	void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (IVSTableListener l : getTableListeners()) {
			l.onParentStateChanged(parent, state, isSet);
		}
		super.onParentStateChanged(parent, state, isSet);
	}
	
}
