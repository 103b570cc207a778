// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MList (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIContainer;

/**
 * A mobile list: its components are groups of items.
 */
public class MList extends UIContainer {

	public MList() {
		super();
	}

	public MList(Atom name) {
		super(name);
	}

}
