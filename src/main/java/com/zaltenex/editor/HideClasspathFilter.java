/*
 * A viewer filter that hides null elements and JDT classpath container nodes.
 */
package com.zaltenex.editor;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class HideClasspathFilter extends ViewerFilter
{
	/** Filter out null elements and JDT classpath containers **/
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		// The JDT class is matched by its name string, so no compile-time reference to it is
		// needed.
		if (element == null || element.getClass().getName().equals("org.eclipse.jdt.internal.ui.packageview.ClassPathContainer"))
			return false;
		return true;
	}
}
