// Stand-in for the runtime library type com.galvedor.prop.ui.UICheckedMenuItem (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A menu item with a check mark.
 */
public class UICheckedMenuItem extends UIMenuItem {

	public UICheckedMenuItem() {
		super();
	}

	public UICheckedMenuItem(Atom name) {
		super(name);
	}

}
