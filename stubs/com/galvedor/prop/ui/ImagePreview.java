// Stand-in for the runtime library type com.galvedor.prop.ui.ImagePreview (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The preview picture of a component as the client drew it: its "html", "themes", "width", "height", "htmlClass" and "bodyClass".
 */
public class ImagePreview extends PropCnr {

	public ImagePreview() {
		super();
	}

	public ImagePreview(Atom name) {
		super(name);
	}

}
