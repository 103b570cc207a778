/*
 * Supplies the property-editor layout for style locations: description, xo and yo, then rtl,
 * disable, select, press, focus, hover and capture, as one shared static instance returned
 * whatever target is passed.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImageStyleLocation0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {
			Atom.DESCR,
			"xo",
			"yo",
			"rtl",
			"disable",
			"select",
			"press",
			"focus",
			"hover",
			"capture",
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr target) {
		return editProperties;
	}
}
