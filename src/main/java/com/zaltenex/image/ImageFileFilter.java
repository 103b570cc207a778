/*
 * Viewer filter that keeps designer props, and projects with a module model, only when their
 * container tree holds an image asset file; it finds one by a recursive walk.
 */
package com.zaltenex.image;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters Module Designer objects and only keeps those holding image assets.
 */
public class ImageFileFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof DesignerProp) {
			return hasImageAsset(((DesignerProp)element).getPropCnr());
		}
		if (element instanceof IProject) {
			ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel((IProject)element);
			// Projects without a module model are hidden, as are elements of any other type.
			return moduleModel != null ? hasImageAsset(moduleModel.getRootContainer()) : false;
		}
		return false;
	}

	private boolean hasImageAsset(PropCnr propCnr) {
		// A file container is a leaf: it passes only as an asset file with an image extension, and
		// its children are not searched.
		if (propCnr instanceof FilePropCnr) {
			if (((FilePropCnr)propCnr).isAssetFile() && ImageHelper.isImageExtension((FilePropCnr)propCnr, false)) {
				return true;
			}
			return false;
		}
		// Only child props that are containers are descended into; other props are skipped.
		for (GProp<?> property : propCnr.getProps()) {
			if (property instanceof PropCnr && hasImageAsset((PropCnr)property)) return true; // return on first image found
		}
		return false;
	}
}
