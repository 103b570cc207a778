/*
 * Keeps only designer props and projects whose property tree holds at least one asset file with an
 * svg extension, and hides every other element.
 */
package com.zaltenex.image;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/** File filter leaving only prop files or resources containing SVG images. */
public class SVGFileFilter
	extends ViewerFilter
{
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (element instanceof DesignerProp)
		{
			return containsSvg(((DesignerProp) element).getPropCnr());
		}
		if (element instanceof IProject)
		{
			// A project without a module model is hidden.
			ModuleModel model = ProjectManager.getInstance().getModuleModel((IProject) element);
			if (model != null)
			{
				return containsSvg(model.getRootContainer());
			}
		}
		return false;
	}

	/** Check container contents recursively for SVG files. */
	private boolean containsSvg(PropCnr container)
	{
		if (container instanceof FilePropCnr)
		{
			FilePropCnr cnr = (FilePropCnr) container;
			// File containers are leaves: one that is not an asset file counts as no match without
			// looking further.
			if (cnr.isAssetFile())
			{
				IFile file = cnr.getIFile();
				// The extension is compared without case, so "Logo.SVG" counts.
				if (file != null && "svg".equalsIgnoreCase(file.getFileExtension()))
				{
					return true;
				}
			}
			return false;
		}
		// Depth-first search that stops at the first match.
		for (GProp<?> prop : container.getProps())
		{
			if (prop instanceof PropCnr)
			{
				if (containsSvg((PropCnr) prop))
				{
					return true;
				}
			}
		}
		return false;
	}
}
