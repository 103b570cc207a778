// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MListData (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutProp;

/**
 * The layout data of a component in a MListLayout.
 */
public class MListData extends LayoutProp {

	public MListData() {
		super();
	}

	public MListData(Atom name) {
		super(name);
	}

}
