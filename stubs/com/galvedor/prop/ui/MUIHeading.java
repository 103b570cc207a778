// Stand-in for the runtime library type com.galvedor.prop.ui.MUIHeading (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A mobile heading bar.
 */
public class MUIHeading extends UIContainer {

	public MUIHeading() {
		super();
	}

	public MUIHeading(Atom name) {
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
