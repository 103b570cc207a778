// Stand-in for the runtime library type com.galvedor.prop.ui.UIImage2 (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * An image.
 */
public class UIImage2 extends UIComp {

	public UIImage2() {
		super();
	}

	public UIImage2(Atom name) {
		super(name);
	}

}
