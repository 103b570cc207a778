package com.zaltenex.swt;

/**
 * Function used by some components to make sure that a user's selection of an item can be accepted or not.
 */
@FunctionalInterface
public interface IValidateSelection {
	/**
	 * Determine if this item can be accepted for selection.
	 * 
	 * @param item
	 *        the item to match
	 * @return true if it should be accepted, otherwise <tt>false</tt>.
	 */
	public boolean isAccepted(final Object item);
}
