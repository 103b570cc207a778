// Stand-in for the runtime library type com.galvedor.prop.ui.UIPanel (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A panel.
 */
public class UIPanel extends UIPanelBase {

	public UIPanel() {
		super();
	}

	public UIPanel(Atom name) {
		super(name);
	}

}
