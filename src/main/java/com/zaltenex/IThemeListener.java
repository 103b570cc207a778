/*
 * Callback that receives the UI when the application theme changes.
 */
package com.zaltenex;

@FunctionalInterface
public interface IThemeListener {
	void onThemeChanged(ApplicationUI ui);

} // interface IThemeListener
