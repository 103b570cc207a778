// Stand-in for the runtime library type com.galvedor.prop.ui.map.MapLayout (no registry serves it).
package com.galvedor.prop.ui.map;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;

/**
 * The layout manager of Map layout: places the components by their MapData.
 */
public class MapLayout extends LayoutMgr<MapData> {

	public MapLayout() {
		super();
	}

	public MapLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public MapData createDefaultLayoutProp(UIComp comp) {
		return new MapData(Atom.LAYOUT);
	}
}
