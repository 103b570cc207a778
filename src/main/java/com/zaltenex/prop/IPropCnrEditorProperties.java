package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

/**
 * Supplies per-container editor properties.
 */
public interface IPropCnrEditorProperties {
	/**
	 * Returns the editor properties of a property container.
	 * 
	 * @param pPropCnr the property container
	 * @return the editor properties
	 */
	public PropCnrEditorProperties getEditProperties(PropCnr pPropCnr);
}
