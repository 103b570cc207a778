// Stand-in for the runtime library type com.galvedor.prop.ui.UIMedia (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * An audio or video player.
 */
public class UIMedia extends UIComp {

	public UIMedia() {
		super();
	}

	public UIMedia(Atom name) {
		super(name);
	}

}
