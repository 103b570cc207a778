// Stand-in for the runtime library type com.galvedor.prop.ui.TabData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a TabLayout.
 */
public class TabData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	public TabData() {
		super();
	}

	public TabData(Atom name) {
		super(name);
	}

	public TabData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
