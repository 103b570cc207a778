package com.zaltenex.prop.editor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GDateTime;

/**
 * Provides the date/time types supported for an atom.
 */

public interface IDateTimeTypesProvider
{
	/**
	 * Return an array of the date/time types supported for the given atom.
	 */
	public GDateTime.Type[] getSupportedDataTypes(Atom atom);
}
