// Stand-in for the runtime library type com.galvedor.prop.ui.UIContextMenu (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

/**
 * A context menu: its components are its items.
 */
public class UIContextMenu extends UIContainer {

	/** Name of the reference to the default text table of the context menu. */
	private static final String DEFAULT_TEXT_TABLE = "defaultTextTable";

	public UIContextMenu() {
		super();
	}

	public UIContextMenu(Atom name) {
		super(name);
	}

	/**
	 * @return the default text table of the context menu, or null.
	 */
	public TextTable getDefaultTextTable() {
		TextTableReference ref = getProp(DEFAULT_TEXT_TABLE, TextTableReference.class);
		return ref != null ? ref.getTargetReference() : null;
	}

	@Override
	public UIContextMenu clone() {
		return (UIContextMenu) super.clone();
	}
}
