// Stand-in for the runtime library type com.galvedor.prop.ui.UITitlePane (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A title pane: a container with a title bar.
 */
public class UITitlePane extends UIContainer {

	public UITitlePane() {
		super();
	}

	public UITitlePane(Atom name) {
		super(name);
	}

}
