// Stand-in for the runtime library type com.galvedor.prop.ui.TabLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Tab layout: places the components by their TabData.
 */
public class TabLayout extends LayoutMgr<TabData> {

	public TabLayout() {
		super();
	}

	public TabLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public TabData createDefaultLayoutProp(UIComp comp) {
		return new TabData(Atom.LAYOUT);
	}
}
