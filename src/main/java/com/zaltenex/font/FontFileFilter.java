/*
 * Viewer filter that shows a project, or a designer property, only when its container tree holds
 * an asset file with a font extension. Nested containers are searched recursively, depth first,
 * and the search stops at the first match.
 */
package com.zaltenex.font;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class FontFileFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof DesignerProp) {
			// A designer property is kept when its own container, or one nested inside it, holds a
			// font asset.
			return containsFontFile(((DesignerProp)element).getPropCnr());
		}
		if (element instanceof IProject) {
			ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel((IProject)element);
			// A project that is not a loaded module is hidden.
			return (moduleModel == null) ? false : containsFontFile(moduleModel.getRootContainer());
		}
	
		return false;
	}

	private boolean containsFontFile(PropCnr propCnr) {
		if (propCnr instanceof FilePropCnr) {
			FilePropCnr fileProp = (FilePropCnr)propCnr;
			// A file container matches only when it is an asset and its name ends in a font
			// extension. It is not searched further.
			return fileProp.isAssetFile() && isFontExtension(fileProp.getFileName()) ;
		} else {
			for (GProp prop : propCnr.getProps()) {
				if (prop instanceof PropCnr && containsFontFile((PropCnr)prop)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isFontExtension(String fileName) {
		// The last dot is used. For "fonts.v2/readme" this gives "v2/readme", which contains a
		// slash and is rejected, because the dot belongs to a directory name.
		int index = fileName.lastIndexOf('.');
		if (index < 0) {
			return false;
		}
		// Lower-casing lets "Icon.WOFF" match "woff".
		String fileExtension = fileName.substring(index + 1).toLowerCase();
		if (fileExtension.indexOf('/') >= 0 || fileExtension.indexOf('\\') >= 0) {
			return false;
		} else if (fileExtension.equals("woff") || //$NON-NLS-1$
				fileExtension.equals("woff2") || //$NON-NLS-1$
				fileExtension.equals("eot") || //$NON-NLS-1$
				fileExtension.equals("ttf") || //$NON-NLS-1$
				fileExtension.equals("otf") || //$NON-NLS-1$
				fileExtension.equals("svg")) { //$NON-NLS-1$
					return true;
		}
		return false;
	}
}
