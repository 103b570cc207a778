/*
 * Provides the property-editor setup for map marker containers as one static
 * PropCnrEditorProperties, built from Activator.setupPanel and propNames, and returns it for any
 * PropCnr.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EMapMarkers0 implements IPropCnrEditorProperties {
	/**
	 * Mixes plain string entries with Atom constants at the end, and they reach
	 * PropCnrEditorProperties together as one Object array.
	 */
	private static final Object[] propNames = new Object[] {
		"$", "useCP=mapMarkers_useCP", "$vsTable=mapMarkers_vsTable", "$text=mapMarkers_$text", "ch=mapMarkers_ch", "lat=mapMarkers_lat", "lng=mapMarkers_lng",
		"$OnUICreate", "$OnUISelection", "$OnUIDestroy",
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE
	};
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(Activator.setupPanel, propNames);

	public EMapMarkers0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return editProps;
	}
}
