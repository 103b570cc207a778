// Stand-in for the runtime library type com.galvedor.prop.ui.MUISimpleDialog (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A mobile dialog panel.
 */
public class MUISimpleDialog extends UIPanelBase {

	public MUISimpleDialog() {
		super();
	}

	public MUISimpleDialog(Atom name) {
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
