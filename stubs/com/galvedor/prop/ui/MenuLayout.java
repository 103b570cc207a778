// Stand-in for the runtime library type com.galvedor.prop.ui.MenuLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Menu layout: places the components by their MenuData.
 */
public class MenuLayout extends LayoutMgr<MenuData> {

	public MenuLayout() {
		super();
	}

	public MenuLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public MenuData createDefaultLayoutProp(UIComp comp) {
		return new MenuData(Atom.LAYOUT);
	}
}
