// Stand-in for the runtime library type com.galvedor.prop.ui.FlexLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Flex layout: places the components by their FlexData.
 */
public class FlexLayout extends LayoutMgr<FlexData> {

	public FlexLayout() {
		super();
	}

	public FlexLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public FlexData createDefaultLayoutProp(UIComp comp) {
		return new FlexData(Atom.LAYOUT);
	}
}
