/*
 * Filters a JFace viewer so that only design props and projects with a matching prop stay visible;
 * a match is a container anywhere in their tree that is an instance of one of the configured
 * classes. select first defers to an optional chained filter. For a DesignerProp it then checks
 * the prop's container. For an IProject it looks up the module model, optionally limits it to
 * validModules, and checks the root container. isValid walks nested containers depth-first and
 * stops at the first match.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SelectPropViewerFilter extends ViewerFilter
{
	private ModuleModel[] validModules;
	private Class<?>[] selectionTypes;
	private ViewerFilter viewerFilter;

	public SelectPropViewerFilter()
	{}
	
	public void setValidModules(ModuleModel[] validModules)
	{
		this.validModules = validModules;
	}
	
	public SelectPropViewerFilter(Class<?>... selectionTypes)
	{
		this.selectionTypes = selectionTypes;
	}

	/**
	 * Merges the new types with any existing ones through a set, so duplicates collapse and the
	 * array's order is not kept; returns this so calls can be chained.
	 */
	public SelectPropViewerFilter add(Class<?>... selectionTypes)
	{
		HashSet<Class<?>> selTypes = new HashSet<>();
		
		if (this.selectionTypes != null)
			selTypes.addAll(List.of(this.selectionTypes));
		
		selTypes.addAll(List.of(selectionTypes));
		this.selectionTypes = selTypes.toArray(new Class<?>[selTypes.size()]);
		return this;
	}

	/**
	 * Only one chained filter is held, so a second call replaces the first.
	 */
	public void addFilter(ViewerFilter filter)
	{
		this.viewerFilter = filter;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{

		if (this.viewerFilter != null && !this.viewerFilter.select(viewer, parentElement, element))
			return false;
		
		if (element instanceof DesignerProp prop)
			return isValid(prop.getPropCnr());

		if (element instanceof IProject project)
		{
			ProjectManager pm = ProjectManager.getInstance();
			ModuleModel moduleModel = pm.getModuleModel(project);
			if (moduleModel != null)
			{
				// Models are compared by identity, and a project whose model is not in the list is
				// hidden even if its tree matches.
				if (validModules != null)
				{
					for (ModuleModel mm : validModules)
						if (moduleModel == mm)
							return isValid(moduleModel.getRootContainer());
					
					return false;
				}
				
				return isValid(moduleModel.getRootContainer());
			}
		}

		return false;
	}

	public boolean isValidSelection(PropCnr selectedProp)
	{
		if (selectionTypes != null)
		{
			for (Class<?> selectionType : selectionTypes)
				if (selectionType.isInstance(selectedProp))
					return true;

			return false;
		}

		// With no selection types set, nothing matches, so select hides every prop and project.
		return false;
	}

	/**
	 * True if the container itself matches or any nested PropCnr at any depth matches;
	 * non-container props are not tested.
	 */
	public boolean isValid(PropCnr selectedProp)
	{
		if (isValidSelection(selectedProp))
			return true;

		for (GProp prop : selectedProp.getProps())
			if (prop instanceof PropCnr containerProp && isValid(containerProp))
				return true;

		return false;
	}
}
