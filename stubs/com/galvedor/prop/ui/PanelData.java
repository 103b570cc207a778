// Stand-in for the runtime library type com.galvedor.prop.ui.PanelData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout data of a panel.
 */
public class PanelData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	/** Names of the horizontal alignments, by value. */
	public static final String[] ALIGN_X = { "undefined", "left", "horizontal center", "right", "horizontal fill" };

	/** Names of the vertical alignments, by value. */
	public static final String[] ALIGN_Y = { "undefined", "top", "vertical middle", "bottom", "vertical fill" };

	public PanelData() {
		super();
	}

	public PanelData(Atom name) {
		super(name);
	}
}
