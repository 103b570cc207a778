package com.zaltenex.prop;

/**
 * Implemented by items that control whether their property can be renamed.
 */
public interface IPropRenameable {

	/**
	 * Returns whether the property can be renamed.
	 * 
	 * @return false to prevent renaming the property; true by default
	 */
	public default boolean canRenameProperty() { return true; }
}
