// Stand-in for the runtime library type com.galvedor.prop.ui.GridLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Grid layout: places the components by their GridData.
 */
public class GridLayout extends LayoutMgr<GridData> {

	public GridLayout() {
		super();
	}

	public GridLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public GridData createDefaultLayoutProp(UIComp comp) {
		return new GridData(Atom.LAYOUT);
	}
}
