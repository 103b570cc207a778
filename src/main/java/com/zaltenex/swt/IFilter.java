package com.zaltenex.swt;

/**
 * Definition of the needs for a filter object.
 */
public interface IFilter {

	/**
	 * Set the listener to the object to receive the results of filters.
	 * 
	 * @param listener
	 *        new listener or null to remove the existing one.
	 */
	public void setListener(final IFilterListener listener);

	/**
	 * Set the filter text.
	 * 
	 * @return true if the text was changed.
	 */
	public boolean setText(String filter);

	/**
	 * @return the current filter text.
	 */
	public String getText();
}
