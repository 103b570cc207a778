// Stand-in for the runtime library type com.galvedor.prop.ui.UIMenuSeparator (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A separator line in a menu.
 */
public class UIMenuSeparator extends UIComp {

	public UIMenuSeparator() {
		super();
	}

	public UIMenuSeparator(Atom name) {
		super(name);
	}

}
