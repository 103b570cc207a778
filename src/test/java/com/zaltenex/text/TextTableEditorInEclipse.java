package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** Job 16: the wizard (NewTextTableWizard) writes a file that opens in the TextTableEditor. */
class TextTableEditorInEclipse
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
		assertTrue(EditorProjects.finish(NewTextTableWizard::new, "NewTexts"));
		IFile file = model.getTextTableModuleFolder().getDirectory().getFile("NewTexts.iiziText");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(TextTableEditor.class, EditorProjects.open(file));
	}
}
