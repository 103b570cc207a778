// Stand-in for the runtime library type com.galvedor.prop.ui.TabBarData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * The layout data of a component in a TabBarLayout.
 */
public class TabBarData extends LayoutProp {

	public TabBarData() {
		super();
	}

	public TabBarData(Atom name) {
		super(name);
	}

	/**
	 * @param props the props the layout data starts with (one failing to be added is logged).
	 */
	public TabBarData(Atom name, GProp<?>[] props) {
		super(name);
		for (GProp<?> p : props) {
			addProp2(p);
		}
	}

}
