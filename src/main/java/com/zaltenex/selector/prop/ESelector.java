/*
 * Supplies editor properties for selector nodes: every node gets the same shared
 * PropCnrEditorProperties, built once from Activator.setupSelector with an empty argument array.
 */
package com.zaltenex.selector.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class ESelector implements IPropCnrEditorProperties {

	private final static Object[] noArgs = new Object[0];
	private static final PropCnrEditorProperties properties = new PropCnrEditorProperties(Activator.setupSelector, noArgs);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr node) {
		return properties;
	}
}
