package com.zaltenex.prop.editor;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Allows to define additional filtering for a {@link ReferencePropEditor} based on the referenced type.
 */
public interface ISelectReferencePropFilter {

	/**
	 * Return a viewer filter for the referenced type.
	 * @param referencedClass The referenced class
	 * @return The viewer filter or <code>null</code> if no filtering is required.
	 */
	ViewerFilter getFilter(Class<?> referencedClass);

}
