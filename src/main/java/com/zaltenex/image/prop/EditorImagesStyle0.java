/*
 * Supplies the editable property list for a multiple-images state: description, file name, rtl and
 * the flags disable, select, press, focus, hover and capture. One shared instance is returned for
 * every prop.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImagesStyle0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {Atom.DESCR, "fileName", "rtl", "disable", "select", "press", "focus", "hover", "capture"};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr prop) {
		return editProperties;
	}

}
