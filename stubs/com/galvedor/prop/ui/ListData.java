// Stand-in for the runtime library type com.galvedor.prop.ui.ListData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a ListLayout.
 */
public class ListData extends LayoutProp {

	public ListData() {
		super();
	}

	public ListData(Atom name) {
		super(name);
	}

	public ListData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
