package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
		TextTableEditor editor = TextTables.open(file);
		// the dirty state as the file's delayed check computes it
		com.zaltenex.prop.FilePropCnr fileCnr = (com.zaltenex.prop.FilePropCnr)TextTables.table(file).getParent();
		EditorProjects.ui(() -> fileCnr.getSaveable().onDirtyChanged());
		assertFalse(com.zaltenex.testsupport.ModuleProjectFixture.ui(editor::isDirty), "the table opens unchanged");
	}
}
