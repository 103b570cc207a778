// Stand-in for the runtime library type com.galvedor.prop.ui.MUISwitch (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A mobile on/off switch.
 */
public class MUISwitch extends UIComp {

	public MUISwitch() {
		super();
	}

	public MUISwitch(Atom name) {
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
