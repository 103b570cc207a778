// Stand-in for the runtime library type com.galvedor.prop.ui.SwapLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Swap layout: places the components by their SwapData.
 */
public class SwapLayout extends LayoutMgr<SwapData> {

	public SwapLayout() {
		super();
	}

	public SwapLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public SwapData createDefaultLayoutProp(UIComp comp) {
		return new SwapData(Atom.LAYOUT);
	}
}
