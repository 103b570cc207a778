// Stand-in for the runtime library type com.galvedor.prop.ui.ContextMenuLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of ContextMenu layout: places the components by their ContextMenuData.
 */
public class ContextMenuLayout extends LayoutMgr<ContextMenuData> {

	public ContextMenuLayout() {
		super();
	}

	public ContextMenuLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public ContextMenuData createDefaultLayoutProp(UIComp comp) {
		return new ContextMenuData(Atom.LAYOUT);
	}
}
