package com.zaltenex.font;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;

/**
 * Job 21: font faces, made by the new-file wizard or imported from a CSS file, are font faces files of
 * the styles folder that load and open in the font faces editor.
 */
class FontFacesEditorInEclipse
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
		assertTrue(EditorProjects.finish(NewFontFacesWizard::new, "NewFontFaces"));
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("NewFontFaces.iiziStyle");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(FontFacesEditor.class, EditorProjects.open(file));
	}

	/** The import wizard copies the font files to the assets and writes the font faces file. */
	@Test
	void importedCssFontFacesLoadAndOpenInTheFontFacesEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("fonts");
		java.nio.file.Files.write(dir.resolve("brand.woff"), new byte[] { 'w', 'O', 'F', 'F', 0, 1, 0, 0 });
		java.nio.file.Path css = dir.resolve("brand.css");
		java.nio.file.Files.writeString(css, "@font-face {\n  font-family: 'Brand';\n  src: url('brand.woff') format('woff');\n}\n");
		assertTrue(EditorProjects.finishThroughPages(ImportFontFaceCSSWizard::new, wizard -> {
			java.util.List<org.eclipse.swt.widgets.Text> texts = EditorProjects.texts((org.eclipse.swt.widgets.Composite)wizard.getPages()[0].getControl());
			texts.get(0).setText(css.toString());
			texts.get(1).setText("BrandFaces");
		}));
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("BrandFaces.iiziStyle");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(com.zaltenex.font.prop.EditorFontFaces.class, EditorProjects.data(file));
		assertInstanceOf(FontFacesEditor.class, EditorProjects.open(file));
	}
}
