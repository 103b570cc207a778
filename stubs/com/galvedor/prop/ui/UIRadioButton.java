// Stand-in for the runtime library type com.galvedor.prop.ui.UIRadioButton (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A radio button.
 */
public class UIRadioButton extends UIComp implements IUIContextMenuOwner {

	public UIRadioButton() {
		super();
	}

	public UIRadioButton(Atom name) {
		super(name);
	}

}
