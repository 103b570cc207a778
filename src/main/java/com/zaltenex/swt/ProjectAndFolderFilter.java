/*
 * Filters a JFace viewer so only IProject and IFolder elements are selected; any other element,
 * files included, returns false and is hidden.
 */
package com.zaltenex.swt;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A viewer filter that only shows projects and folders.
 */
public class ProjectAndFolderFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IProject || element instanceof IFolder) {
			return true;
		}

		return false;
	}
}
