/*
 * Supplies the editable property list for a multiple-images resolution, which is the description
 * and the file name. One shared instance is returned for every prop.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImagesResolution0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {Atom.DESCR, "fileName"};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr prop) {
		return editProperties;
	}

}
