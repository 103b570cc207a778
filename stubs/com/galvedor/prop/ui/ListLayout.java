// Stand-in for the runtime library type com.galvedor.prop.ui.ListLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of List layout: places the components by their ListData.
 */
public class ListLayout extends LayoutMgr<ListData> {

	public ListLayout() {
		super();
	}

	public ListLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public ListData createDefaultLayoutProp(UIComp comp) {
		return new ListData(Atom.LAYOUT);
	}
}
