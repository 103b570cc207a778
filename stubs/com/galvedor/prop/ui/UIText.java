// Stand-in for the runtime library type com.galvedor.prop.ui.UIText (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A one-line text field.
 */
public class UIText extends UIComp implements IUIContextMenuOwner {

	public UIText() {
		super();
	}

	public UIText(Atom name) {
		super(name);
	}

}
