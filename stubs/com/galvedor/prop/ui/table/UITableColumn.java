// Stand-in for the runtime library type com.galvedor.prop.ui.table.UITableColumn (no registry serves it).
package com.galvedor.prop.ui.table;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.UIComp;

/**
 * A column of a table.
 */
public class UITableColumn extends UIComp implements IUIContextMenuOwner {

	public UITableColumn() {
		super();
	}

	public UITableColumn(Atom name) {
		super(name);
	}

}
