// Stand-in for the runtime library type com.galvedor.prop.ui.table.UITable (no registry serves it).
package com.galvedor.prop.ui.table;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIContainer;

/**
 * A table: its components are its columns.
 */
public class UITable extends UIContainer {

	public UITable() {
		super();
	}

	public UITable(Atom name) {
		super(name);
	}

}
