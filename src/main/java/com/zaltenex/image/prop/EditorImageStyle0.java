/*
 * Supplies the property-editor layout for image styles: description and fileName, then rtl,
 * disable, select, press, focus, hover and capture, as one shared static instance for every
 * target.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImageStyle0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {
			Atom.DESCR,
			"fileName",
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
