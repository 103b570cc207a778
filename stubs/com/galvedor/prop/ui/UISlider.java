// Stand-in for the runtime library type com.galvedor.prop.ui.UISlider (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A slider.
 */
public class UISlider extends UIComp implements IUIContextMenuOwner {

	public UISlider() {
		super();
	}

	public UISlider(Atom name) {
		super(name);
	}

}
