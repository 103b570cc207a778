// Stand-in for the runtime library type com.galvedor.prop.ui.UIPanelPartCnr (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A container showing a panel part.
 */
public class UIPanelPartCnr extends UIContainer {

	public UIPanelPartCnr() {
		super();
	}

	public UIPanelPartCnr(Atom name) {
		super(name);
	}

}
