// Stand-in for the runtime library type com.galvedor.prop.ui.map.MapData (no registry serves it).
package com.galvedor.prop.ui.map;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.LayoutProp;

/**
 * The layout data of a component in a MapLayout.
 */
public class MapData extends LayoutProp {

	public MapData() {
		super();
	}

	public MapData(Atom name) {
		super(name);
	}

}
