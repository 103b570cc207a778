// Stand-in for the runtime library type com.galvedor.prop.ui.UISwapContainer (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A swap container: its components are views of which one is shown.
 */
public class UISwapContainer extends UIContainer {

	/** Name of the int prop holding the index of the open view. */
	private static final String VIEW_NAME = "view";

	public UISwapContainer() {
		super();
	}

	public UISwapContainer(Atom name) {
		super(name);
	}

	/**
	 * @return the index of the open view.
	 */
	public int getSelectedIndex() {
		return getInt(VIEW_NAME, 0);
	}

	/**
	 * Opens the view at that index.
	 */
	public void setSelection(int index) {
		setInt(VIEW_NAME, index);
	}
}
