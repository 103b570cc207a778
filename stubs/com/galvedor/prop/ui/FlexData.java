// Stand-in for the runtime library type com.galvedor.prop.ui.FlexData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a FlexLayout.
 */
public class FlexData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	public FlexData() {
		super();
	}

	public FlexData(Atom name) {
		super(name);
	}

	public FlexData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
