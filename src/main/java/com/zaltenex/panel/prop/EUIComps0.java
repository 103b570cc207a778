/*
 * Gives the same fixed editor property list, containing only the three extends entries, for every
 * children container, whatever cnr is passed.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EUIComps0 implements IPropCnrEditorProperties {
	private static final Object[] props = {
		"%extends", "%extendsPrivate", "%extendsFinal"
	 };
	/**
	 * Built once when the class loads, so Activator.setupPanel must already be set at that point.
	 */
	private static final PropCnrEditorProperties editProps = new PropCnrEditorProperties(Activator.setupPanel, props);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		return editProps;
	}

}
