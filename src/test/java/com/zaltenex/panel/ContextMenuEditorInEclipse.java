package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** Job 14: the wizard (NewContextMenuWizard) writes a file that opens in the ContextMenuEditor. */
class ContextMenuEditorInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewContextMenuWizard::new, "NewContextMenu"));
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("NewContextMenu.iiziPanel");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(ContextMenuEditor.class, EditorProjects.open(file));
	}
}
