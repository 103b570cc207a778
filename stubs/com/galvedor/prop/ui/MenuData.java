// Stand-in for the runtime library type com.galvedor.prop.ui.MenuData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * The layout data of a component in a MenuLayout.
 */
public class MenuData extends LayoutProp {

	public MenuData() {
		super();
	}

	public MenuData(Atom name) {
		super(name);
	}

	/**
	 * @param props the props the layout data starts with (one failing to be added is logged).
	 */
	public MenuData(Atom name, GProp<?>[] props) {
		super(name);
		for (GProp<?> p : props) {
			addProp2(p);
		}
	}

}
