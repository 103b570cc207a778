// Stand-in for the runtime library type com.galvedor.prop.ui.UIMenu (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A menu: its components are its items.
 */
public class UIMenu extends UIContainer {

	public UIMenu() {
		super();
	}

	public UIMenu(Atom name) {
		super(name);
	}

}
