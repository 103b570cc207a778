/*
 * Supplies the property-editor layout for image locations: "$", description, alt, xo and yo in
 * that order, as one shared static instance returned for every target.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImageLocation0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {
			"$",
			Atom.DESCR,
			"alt",
			"xo",
			"yo",
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr target) {
		return editProperties;
	}
}
