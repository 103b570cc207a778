package com.zaltenex.prop.editor;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This editor interface allows to return property names which are suitable to extends the current property.
 */
public interface IExtendsSelection {

	/**
	 * Get the title for the property selection dialog.
	 */
	String getSelectPropDialogTitle();

	/**
	 * Get a viewer filter for the property selection dialog.
	 */
	ViewerFilter getSelectPropViewerFilter();
}
