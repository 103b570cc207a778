// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MLGroupLayout (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;

/**
 * The layout manager of a mobile list group: places the items by their MListData.
 */
public class MLGroupLayout extends LayoutMgr<MListData> {

	public MLGroupLayout() {
		super();
	}

	public MLGroupLayout(Atom name) {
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
