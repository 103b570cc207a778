// Stand-in for the runtime library type com.galvedor.prop.ui.BorderData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a BorderLayout.
 */
public class BorderData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	public BorderData() {
		super();
	}

	public BorderData(Atom name) {
		super(name);
	}

	public BorderData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

	/**
	 * @return the region of the component ("region"; 5 center, top when not set).
	 */
	public int getRegion() {
		return getInt("region", 8);
	}
}
