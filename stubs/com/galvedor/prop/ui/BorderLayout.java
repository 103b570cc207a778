// Stand-in for the runtime library type com.galvedor.prop.ui.BorderLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Border layout: places the components by their BorderData.
 */
public class BorderLayout extends LayoutMgr<BorderData> {

	public BorderLayout() {
		super();
	}

	public BorderLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public BorderData createDefaultLayoutProp(UIComp comp) {
		return new BorderData(Atom.LAYOUT);
	}
}
