/*
 * Supplies the property-editor layout for resolutions: the description and fileName properties in
 * that order, as one shared static instance returned whatever target is passed.
 */
package com.zaltenex.image.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorImageResolution0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] {
			Atom.DESCR,
			"fileName",
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupImage, propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr target) {
		return editProperties;
	}
}
