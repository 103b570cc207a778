// Stand-in for the runtime library type com.galvedor.prop.ui.UIImage (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * An image the user can act on.
 */
public class UIImage extends AbstractUIAction implements IUIContextMenuOwner {

	public UIImage() {
		super();
	}

	public UIImage(Atom name) {
		super(name);
	}

}
