// Stand-in for the runtime library type com.galvedor.prop.ui.UIButton (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A push button.
 */
public class UIButton extends AbstractUIAction implements IUIContextMenuOwner {

	public UIButton() {
		super();
	}

	public UIButton(Atom name) {
		super(name);
	}

}
