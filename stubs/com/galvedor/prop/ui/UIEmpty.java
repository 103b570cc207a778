// Stand-in for the runtime library type com.galvedor.prop.ui.UIEmpty (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * An empty place holder.
 */
public class UIEmpty extends UIComp {

	public UIEmpty() {
		super();
	}

	public UIEmpty(Atom name) {
		super(name);
	}

}
