// Stand-in for the runtime library type com.galvedor.prop.ui.UIMenuBar (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A menu bar: its components are its menus.
 */
public class UIMenuBar extends UIContainer {

	public UIMenuBar() {
		super();
	}

	public UIMenuBar(Atom name) {
		super(name);
	}

}
