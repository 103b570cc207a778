// Stand-in for the runtime library type com.galvedor.prop.ui.table.UITableData (no registry serves it).
package com.galvedor.prop.ui.table;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutProp;

/**
 * The layout data of a component in a UITableLayout.
 */
public class UITableData extends LayoutProp {

	public UITableData() {
		super();
	}

	public UITableData(Atom name) {
		super(name);
	}

}
