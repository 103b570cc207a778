/*
 * Keeps a tree element visible when its property, or any property nested under it, is an instance
 * of one of the configured classes. DesignerProp nodes are tested through their container prop,
 * projects through their module's root container, and plain GProps directly; every other element
 * is hidden.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SelectGPropViewerFilter extends ViewerFilter {
	/**
	 * While null, no class matches, so every element is hidden.
	 */
	private Class<?>[] types;
	

	public SelectGPropViewerFilter() {
	}
	
	public SelectGPropViewerFilter(Class<?>[] classes) {
		types = classes;
	}
	
	/**
	 * Merges through a HashSet, so duplicates collapse and order is not kept; for example, types
	 * {A} plus add(A, B) leaves two classes.
	 */
	public SelectGPropViewerFilter add(Class<?> ... classes) {
		Set<Class<?>> set = new HashSet<>();
		if (types != null) {
			set.addAll(List.of(types));
		}
		set.addAll(List.of(classes));
		types = set.toArray(new Class<?>[set.size()]);
		return(this);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof DesignerProp) {
			@SuppressWarnings("unchecked")
			GProp<?> prop = ((DesignerProp)element).getPropCnr();
			return (isValid(prop));
		}
		else if (element instanceof IProject) {
			ModuleModel mm = ProjectManager.getInstance().getModuleModel((IProject)element);
			// A project with no module model falls through and is hidden.
			if (mm != null) {
				return (isValid(mm.getRootContainer()));
			}
		}
		else if (element instanceof GProp) {
			return (isValid((GProp<?>)element));
		}
		return false;
	}

	public boolean isValid(GProp<?> element) {
		if (types != null) {
			for (Class<?> c : types) {
				if (c.isInstance(element)) {
					return (true);
				}
			}
		}
		// Searches child props depth-first and stops at the first match, so a container stays
		// visible if any descendant qualifies.
		if (element instanceof PropCnr) {
			PropCnr pCnr = (PropCnr)element;
			for (GProp<?> p : pCnr.getProps()) {
				if (isValid(p)) {
					return (true);
				}
			}
		}
		return(false);
	}
	
}
