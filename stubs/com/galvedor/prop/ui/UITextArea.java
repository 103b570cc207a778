// Stand-in for the runtime library type com.galvedor.prop.ui.UITextArea (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A multi-line text field.
 */
public class UITextArea extends UIComp implements IUIContextMenuOwner {

	public UITextArea() {
		super();
	}

	public UITextArea(Atom name) {
		super(name);
	}

}
