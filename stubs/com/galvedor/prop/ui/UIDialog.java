// Stand-in for the runtime library type com.galvedor.prop.ui.UIDialog (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A dialog panel.
 */
public class UIDialog extends UIPanelBase {

	public UIDialog() {
		super();
	}

	public UIDialog(Atom name) {
		super(name);
	}

}
