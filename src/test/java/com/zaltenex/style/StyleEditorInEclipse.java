package com.zaltenex.style;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** The new-style wizard writes a style file that opens in the style editor. */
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
		EditorProjects.licensed();
		long start = System.currentTimeMillis();
		StyleEditor editor = assertInstanceOf(StyleEditor.class, EditorProjects.open(file));
		// the preview page gets its background colour, without a freeze of SWT's 10 s evaluate timeout in the page's callback
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> {
			org.eclipse.swt.browser.Browser browser = ModuleProjectFixture.field(editor, "browser", org.eclipse.swt.browser.Browser.class);
			return browser != null && String.valueOf(browser.evaluate("return document.getElementById('preview') ? document.body.style.backgroundColor : '';")).startsWith("rgb");
		}), 10000) && System.currentTimeMillis() - start < 10000, "preview background not set within 10 s: " + EditorProjects.consoleText());
	}
}
