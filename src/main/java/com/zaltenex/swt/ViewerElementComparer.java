/*
 * Decides when two viewer elements are the same. A DesignerProp matches by the full name of its
 * prop container, a GProp by its full name, and any other pair by equals. hashCode uses the same
 * keys so equal elements hash alike, and null hashes to -1.
 */
package com.zaltenex.swt;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IElementComparer;

public class ViewerElementComparer implements IElementComparer
{
	@Override
	public boolean equals(Object a, Object b)
	{
		if ((a instanceof DesignerProp) && (b instanceof DesignerProp))
		{
			final DesignerProp aa = (DesignerProp)a;
			final DesignerProp bb = (DesignerProp)b;
			return aa.getPropCnr().getFullPropNameDebug().equals(bb.getPropCnr().getFullPropNameDebug());
		}
		if ((a instanceof GProp) && (b instanceof GProp))
		{
			final GProp aa = (GProp)a;
			final GProp bb = (GProp)b;
			return aa.getFullPropNameDebug().equals(bb.getFullPropNameDebug());
		}
		if ((a instanceof IResource) && (b instanceof IResource))
		{
			return a.equals(b);
		}
		
		// Two nulls are equal; a mixed DesignerProp and GProp pair also ends up here.
		return (a != null) ? a.equals(b) : (b == null);
	}

	@Override
	public int hashCode(Object element)
	{
		return (element instanceof DesignerProp) ? ((DesignerProp)element).getPropCnr().getFullPropNameDebug().hashCode() : 
			(element instanceof GProp) ? ((GProp)element).getFullPropNameDebug().hashCode() : (element != null) ? element.hashCode() : -1;
	}

}
