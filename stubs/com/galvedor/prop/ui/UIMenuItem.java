// Stand-in for the runtime library type com.galvedor.prop.ui.UIMenuItem (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A menu item.
 */
public class UIMenuItem extends AbstractUIAction {

	public UIMenuItem() {
		super();
	}

	public UIMenuItem(Atom name) {
		super(name);
	}

}
