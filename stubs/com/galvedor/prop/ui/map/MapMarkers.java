// Stand-in for the runtime library type com.galvedor.prop.ui.map.MapMarkers (no registry serves it).
package com.galvedor.prop.ui.map;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIContainer;

/**
 * A group of markers on a map.
 */
public class MapMarkers extends UIContainer {

	public MapMarkers() {
		super();
	}

	public MapMarkers(Atom name) {
		super(name);
	}

	/**
	 * @return a new marker of the group.
	 */
	protected MapMarkerProp createMarker(Atom name) {
		return new MapMarkerProp(name);
	}
}
