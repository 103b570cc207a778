package com.zaltenex.prop.editor;

import com.galvedor.prop.Atom;

/**
 * Provides the default value for a property editor of the given value type.
 */
public interface IDefaultPropertyValueProvider<TYPE> {

	/**
	 * Returns the default for the given atom; the editor's current value is passed in so an
	 * implementation can base the default on it.
	 */
	TYPE getDefaultValue(Atom atom, TYPE currentValue);

}
