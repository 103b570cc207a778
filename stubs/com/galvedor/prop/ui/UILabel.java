// Stand-in for the runtime library type com.galvedor.prop.ui.UILabel (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A text label.
 */
public class UILabel extends UIComp implements IUIContextMenuOwner {

	public UILabel() {
		super();
	}

	public UILabel(Atom name) {
		super(name);
	}

}
