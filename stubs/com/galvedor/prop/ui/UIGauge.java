// Stand-in for the runtime library type com.galvedor.prop.ui.UIGauge (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A gauge.
 */
public class UIGauge extends UIComp {

	public UIGauge() {
		super();
	}

	public UIGauge(Atom name) {
		super(name);
	}

}
