// Stand-in for the runtime library type com.galvedor.prop.ui.UIPanelPart (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A panel part: a panel shown inside other panels.
 */
public class UIPanelPart extends UIPanelBase {

	public UIPanelPart() {
		super();
	}

	public UIPanelPart(Atom name) {
		super(name);
	}

}
