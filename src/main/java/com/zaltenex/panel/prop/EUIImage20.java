/*
 * Describes the properties an image component offers for editing, as one static
 * PropCnrEditorProperties built from a fixed list and shared by every instance.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIImage20 extends EUIComp0 {
	static final Object[] propNames = new Object[] {
			"$", // normal properties
			"%extends", "%extendsPrivate", "%extendsFinal",
			"$icon=img_image",
			Atom.TITLE, Atom.TOOLTIP, // standard UI properties...
			Atom.MESSAGE, Atom.BADGE,
			"$OnUICreate", "$OnUIDestroy", // methods
			"$OnUIFocus",
			Atom.ENABLED, Atom.VISIBLE,
			Atom.CSS_CLASSNAME, "types=img_types", // properties
			"min=img_min", "max=img_max", "size=img_maxsize",
			"circle=img_circle", "vp=img_cropsize",
	};

	/**
	 * Built once at class load from Activator.setupPanel and propNames; getComponentEditProperties
	 * hands out this single shared object.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,
			propNames);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
