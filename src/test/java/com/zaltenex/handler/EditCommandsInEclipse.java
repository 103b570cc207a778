package com.zaltenex.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;

/** Job 9: the edit commands, run through the handler service, follow the zalteNex Explorer's selection. */
class EditCommandsInEclipse
{
	/** Copy is refused for a module folder (the panel folder itself), and the module nature is not added twice. */
	@Test
	void commandsAreRefusedWhereTheSelectionDoesNotAllowThem() throws Exception
	{
		IProject project = ModuleProjects.shared();
		var navigator = ModuleProjects.select(DesignerProp.getInstance(project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/panel")));
		assertEquals(1, ModuleProjects.onUI(() -> navigator.getCommonViewer().getStructuredSelection().size()), "the panel folder selected");
		assertEquals(NotEnabledException.class, failure(Copy.ID));
		ModuleProjects.select(project);
		assertEquals(1, ModuleProjects.onUI(() -> navigator.getCommonViewer().getStructuredSelection().size()), "the project selected");
		assertEquals(NotEnabledException.class, failure(ConfigureModuleProject.class.getName()));
	}

	private static Class<?> failure(String commandId)
	{
		return ModuleProjects.onUI(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class).executeCommand(commandId, null);
				return null;
			} catch (Exception e) {
				return e.getClass();
			}
		});
	}
}
