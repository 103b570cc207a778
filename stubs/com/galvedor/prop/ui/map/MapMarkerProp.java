// Stand-in for the runtime library type com.galvedor.prop.ui.map.MapMarkerProp (no registry serves it).
package com.galvedor.prop.ui.map;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;

/**
 * A marker on a map.
 */
public class MapMarkerProp extends UIComp {

	public MapMarkerProp() {
		super();
	}

	public MapMarkerProp(Atom name) {
		super(name);
	}

}
