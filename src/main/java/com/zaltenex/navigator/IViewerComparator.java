package com.zaltenex.navigator;

import org.eclipse.jface.viewers.Viewer;

/**
 * Comparator returned by {@link INavigatorPresentation#getCNComparator()}.
 *
 */
public interface IViewerComparator {
	/** Compares two elements of a viewer. */
	public int compare(Viewer viewer, Object e1, Object element2);
}
