// Stand-in for the runtime library type com.galvedor.prop.ui.UICheckBox (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A check box.
 */
public class UICheckBox extends UIComp implements IUIContextMenuOwner {

	public UICheckBox() {
		super();
	}

	public UICheckBox(Atom name) {
		super(name);
	}

}
