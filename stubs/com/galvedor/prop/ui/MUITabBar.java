// Stand-in for the runtime library type com.galvedor.prop.ui.MUITabBar (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A mobile tab bar.
 */
public class MUITabBar extends UIContainer {

	public MUITabBar() {
		super();
	}

	public MUITabBar(Atom name) {
		super(name);
	}

	/**
	 * A mobile component: for mobile panels only.
	 */
	@Override
	public int getDeviceType() {
		return -1;
	}
}
