// Stand-in for the runtime library type com.galvedor.prop.ui.map.UIMap (no registry serves it).
package com.galvedor.prop.ui.map;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

/**
 * A map: its components are groups of markers.
 */
public class UIMap extends UIContainer {

	public UIMap() {
		super();
	}

	public UIMap(Atom name) {
		super(name);
	}

	/**
	 * @return the first group of markers of the map, or null.
	 */
	public MapMarkers getFirstMarkers() {
		for (UIComp c : getComponents()) {
			if (c instanceof MapMarkers m) {
				return m;
			}
		}
		return null;
	}
}
