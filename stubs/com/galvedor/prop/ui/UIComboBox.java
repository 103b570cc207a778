// Stand-in for the runtime library type com.galvedor.prop.ui.UIComboBox (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSTable;

/**
 * A combo box: a text field with a drop-down list of the rows of a VirtualSpace column.
 */
public class UIComboBox extends UIComp implements IUIContextMenuOwner, IVSFieldListener, IVSColumnListener {

	/** Name of the int prop holding the index of the selected row. */
	public static final Atom SELECTED_ROW_ATOM = Atom.get("selRow");

	public UIComboBox() {
		super();
	}

	public UIComboBox(Atom name) {
		super(name);
	}

	/**
	 * @return the index of the selected row, -1 for none.
	 */
	public int getSelectedIndex() {
		return getInt(SELECTED_ROW_ATOM.getAtomName(), -1);
	}

	/**
	 * @return the number of rows of the drop-down: the rows of the VirtualSpace table of its column
	 *         ("vsColumn").
	 */
	public int getItemCount() {
		if (getVSTarget("vsColumn") instanceof VSColumnHeader column) {
			VSTable table = column.getTable();
			return table != null ? table.getRowCount() : 0;
		}
		return 0;
	}

	/**
	 * A container of the VirtualSpace component the component is connected to changed its state:
	 * nothing to do here (the client shows the state).
	 */
	@Override
	public void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
	}
}
