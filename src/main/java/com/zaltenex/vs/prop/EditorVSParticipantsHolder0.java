/*
 * Returns one static editor-properties object, built from Activator.setupVS with an empty name
 * list, for whatever cnr is passed to getEditProperties.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EditorVSParticipantsHolder0 implements IPropCnrEditorProperties {
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editProperties;
	}

	private static final Object[] propNames = {};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
			Activator.setupVS, propNames);
}
