// Stand-in for the runtime library type com.galvedor.prop.ui.UIRadioMenuItem (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A menu item of a radio group.
 */
public class UIRadioMenuItem extends UIMenuItem {

	public UIRadioMenuItem() {
		super();
	}

	public UIRadioMenuItem(Atom name) {
		super(name);
	}

}
