package com.zaltenex.panel.wizards;

/**
 * This interface must be implemented by the pages, which
 * wish to be called when the user clicks 'Finish' button
 */
public interface IPagePerformFinish {
	/**
	 * Returning false keeps the wizard open, and later pages and the creator are not asked.
	 */
	boolean performFinish();
}
