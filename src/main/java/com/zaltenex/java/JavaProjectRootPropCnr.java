/*
 * Root container for plain Java projects, whose dependency reset hook does nothing.
 */
package com.zaltenex.java;

import com.zaltenex.project.ProjectRootPropCnr;

import org.eclipse.core.resources.IProject;

public final class JavaProjectRootPropCnr extends ProjectRootPropCnr
{	JavaProjectRootPropCnr(IProject project)
	{	super(project);
	}

	@Override
	protected void onResetDependencyModulesAndProjects()
	{
	}
}
