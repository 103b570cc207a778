// Stand-in for the runtime library type com.galvedor.prop.ui.HeadingLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Heading layout: places the components by their HeadingData.
 */
public class HeadingLayout extends LayoutMgr<HeadingData> {

	public HeadingLayout() {
		super();
	}

	public HeadingLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public HeadingData createDefaultLayoutProp(UIComp comp) {
		return new HeadingData(Atom.LAYOUT);
	}
}
