package com.zaltenex.style;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/** Job 18: the new-style wizard writes a style file that opens in the style editor. */
class StyleEditorInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void newStyleWizardCreatesAFileThatOpensInTheStyleEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewStyleWizard::new, "Basic"));
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("Basic.iiziStyle");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(StyleEditor.class, EditorProjects.open(file));
	}
}
