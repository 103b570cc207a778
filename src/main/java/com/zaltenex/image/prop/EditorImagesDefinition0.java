/*
 * Supplies the editable property list for a multiple-images definition: description, file name,
 * imageWidth and imageHeight, the last two being the props that verify checks against the file
 * size.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImagesDefinition0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {Atom.DESCR, "fileName", "imageWidth", "imageHeight"};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr prop) {
		return editProperties;
	}

}
