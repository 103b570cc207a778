// Stand-in for the runtime library type com.galvedor.prop.ui.GridData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a GridLayout.
 */
public class GridData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	/** Alignment taken from the container. */
	public static final int ALIGN_INHERIT = 0;
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_RIGHT = 3;
	public static final int ALIGN_BOTTOM = 3;
	/** Left for the content, filling the cell for the cell alignment ("alignX", "alignY"). */
	public static final int ALIGN_LEFT_ABSORB = 4;

	public GridData() {
		super();
	}

	public GridData(Atom name) {
		super(name);
	}

	public GridData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}
}
