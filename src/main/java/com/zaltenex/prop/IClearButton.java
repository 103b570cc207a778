package com.zaltenex.prop;

/**
 * Implemented by controls that offer a button for clearing a property.
 */
public interface IClearButton {
	/**
	 * Called when the button is pressed to clear the property value.
	 */
	public void onClear();
}
