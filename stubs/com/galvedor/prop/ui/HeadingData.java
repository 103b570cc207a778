// Stand-in for the runtime library type com.galvedor.prop.ui.HeadingData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a HeadingLayout.
 */
public class HeadingData extends LayoutProp {

	public HeadingData() {
		super();
	}

	public HeadingData(Atom name) {
		super(name);
	}

	public HeadingData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
