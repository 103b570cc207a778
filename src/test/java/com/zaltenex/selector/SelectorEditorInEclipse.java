package com.zaltenex.selector;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** The wizard (NewSelectorWizard) writes a file that opens in the SelectorEditor. */
class SelectorEditorInEclipse
{
	/**
	 * Closing every editor after each test keeps one that is still open from affecting the next
	 * test.
	 */
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewSelectorWizard::new, "NewSelector"));
		// The wizard saves the file in the selector module folder, adding .iiziSel to the name
		// typed in.
		IFile file = model.getSelectorModuleFolder().getDirectory().getFile("NewSelector.iiziSel");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(SelectorEditor.class, EditorProjects.open(file));
	}
}
