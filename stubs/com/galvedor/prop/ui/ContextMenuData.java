// Stand-in for the runtime library type com.galvedor.prop.ui.ContextMenuData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a ContextMenuLayout.
 */
public class ContextMenuData extends LayoutProp {

	public ContextMenuData() {
		super();
	}

	public ContextMenuData(Atom name) {
		super(name);
	}

	public ContextMenuData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
