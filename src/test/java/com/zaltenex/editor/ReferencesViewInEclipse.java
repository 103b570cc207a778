package com.zaltenex.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleProjects;

/** Job 10: the References view opens under its id. */
class ReferencesViewInEclipse
{
	@Test
	void referencesViewOpens() throws Exception
	{
		ModuleProjects.start();
		IViewPart view = ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(ReferencesView.ID));
		assertTrue(view instanceof ReferencesView, String.valueOf(view));
	}
}
