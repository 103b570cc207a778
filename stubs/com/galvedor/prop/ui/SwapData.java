// Stand-in for the runtime library type com.galvedor.prop.ui.SwapData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * The layout data of a component in a SwapLayout.
 */
public class SwapData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	public SwapData() {
		super();
	}

	public SwapData(Atom name) {
		super(name);
	}

	/**
	 * @param props the props the layout data starts with (one failing to be added is logged).
	 */
	public SwapData(Atom name, GProp<?>[] props) {
		super(name);
		for (GProp<?> p : props) {
			addProp2(p);
		}
	}

}
