// Stand-in for the runtime library type com.galvedor.prop.ui.AbsoluteLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Absolute layout: places the components by their AbsoluteData.
 */
public class AbsoluteLayout extends LayoutMgr<AbsoluteData> {

	public AbsoluteLayout() {
		super();
	}

	public AbsoluteLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public AbsoluteData createDefaultLayoutProp(UIComp comp) {
		return new AbsoluteData(Atom.LAYOUT);
	}
}
