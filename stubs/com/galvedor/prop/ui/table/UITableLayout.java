// Stand-in for the runtime library type com.galvedor.prop.ui.table.UITableLayout (no registry serves it).
package com.galvedor.prop.ui.table;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;

/**
 * The layout manager of a table: places the columns by their UITableData.
 */
public class UITableLayout extends LayoutMgr<UITableData> {

	public UITableLayout() {
		super();
	}

	public UITableLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public UITableData createDefaultLayoutProp(UIComp comp) {
		return new UITableData(Atom.LAYOUT);
	}
}
