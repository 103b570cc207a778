package com.zaltenex.image;

/**
 * Notification interface for layout events.
 */
public interface ILayoutListener {
	/**
	 * Called when a layout has happened.
	 */
	void onLayout();
}
