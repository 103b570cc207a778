// Stand-in for the runtime library type com.galvedor.prop.ui.TabBarLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of TabBar layout: places the components by their TabBarData.
 */
public class TabBarLayout extends LayoutMgr<TabBarData> {

	public TabBarLayout() {
		super();
	}

	public TabBarLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public TabBarData createDefaultLayoutProp(UIComp comp) {
		return new TabBarData(Atom.LAYOUT);
	}
}
