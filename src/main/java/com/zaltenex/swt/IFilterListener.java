package com.zaltenex.swt;

/**
 * Interface for any class that wants to be notified of filter events.
 */
public interface IFilterListener {

	/**
	 * The filter changed!
	 * 
	 * @param filter
	 *        the new filter text, may be empty.
	 */
	public void onFilter(final String filter);
}
