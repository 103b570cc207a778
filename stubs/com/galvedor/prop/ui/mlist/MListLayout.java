// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MListLayout (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;

/**
 * The layout manager of MList layout: places the components by their MListData.
 */
public class MListLayout extends LayoutMgr<MListData> {

	public MListLayout() {
		super();
	}

	public MListLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public MListData createDefaultLayoutProp(UIComp comp) {
		return new MListData(Atom.LAYOUT);
	}
}
