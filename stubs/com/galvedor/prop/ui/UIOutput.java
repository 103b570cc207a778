// Stand-in for the runtime library type com.galvedor.prop.ui.UIOutput (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * An output field (text shown, not edited).
 */
public class UIOutput extends UIComp implements IUIContextMenuOwner {

	public UIOutput() {
		super();
	}

	public UIOutput(Atom name) {
		super(name);
	}

}
