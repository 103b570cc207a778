package com.zaltenex.panel;

/**
 * Supplies the theme names used in a preview.
 */
public interface IPreviewThemeProvider {
	/**
	 * Get the themes to preview.
	 */
	public abstract String getThemes();
}
