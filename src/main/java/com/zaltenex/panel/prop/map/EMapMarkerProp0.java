/*
 * Supplies the property-editor setup for map markers: one static PropCnrEditorProperties built
 * from Activator.setupPanel and propNames, returned for any PropCnr.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EMapMarkerProp0 implements IPropCnrEditorProperties {
	private static final Object[] propNames = new Object[] { "$", "$text=mapMarker_$text", "ch=mapMarker_ch", "lat=mapMarker_lat", "lng=mapMarker_lng",
		"$OnUICreate", "$OnUISelection", "$OnUIDestroy", Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.SELECTED.getAtomName() + "=mapMarker_sel" };
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(Activator.setupPanel, propNames);

	public EMapMarkerProp0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// The method does not look at propCnr, so all markers share one editor setup instance.
		return editProps;
	}
}
