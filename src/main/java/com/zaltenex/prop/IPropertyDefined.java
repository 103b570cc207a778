package com.zaltenex.prop;

/**
 * Interface describing a listener that wants to be
 * notified about property definition change.
 */
public interface IPropertyDefined {

	/**
	 * Notifies about property definition change.
	 * 
	 * @param pDefined true if the property is defined.
	 */
	public void onDefine(boolean pDefined);
}
