package com.zaltenex.swt;

import com.zaltenex.prop.DesignerProp;

/**
 * Expand filter is used by controls that want to be notified which property categories to expand (auto-hide otherwise).
 */
@FunctionalInterface
public interface IExpandFilter {

	/**
	 * Check if this category should be expanded.
	 * 
	 * @param category
	 *        the category to match
	 * @return true if it should be expanded, otherwise <tt>false</tt>.
	 */
	public boolean shouldExpand(final DesignerProp category);
}
