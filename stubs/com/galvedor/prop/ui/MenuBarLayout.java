// Stand-in for the runtime library type com.galvedor.prop.ui.MenuBarLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of MenuBar layout: places the components by their MenuBarData.
 */
public class MenuBarLayout extends LayoutMgr<MenuBarData> {

	public MenuBarLayout() {
		super();
	}

	public MenuBarLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public MenuBarData createDefaultLayoutProp(UIComp comp) {
		return new MenuBarData(Atom.LAYOUT);
	}
}
