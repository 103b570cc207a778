/*
 * Runs the image-definition and SVG-definition wizards against the shared editor project, then
 * opens the definitions they make. The first test writes a PNG asset if absent and finishes the
 * wizard with the asset's reference typed into its second page. It checks the stored size, then
 * adds a second resolution through the editor's action, answering its dialog with UserAnswers. The
 * second test drives the SVG wizard page's text field to check validation and size labels, then
 * waits for the editor's browser preview. Editors are closed after every test.
 */
package com.zaltenex.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.PropCnr;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.image.prop.EditorImageResolution;
import com.zaltenex.jface.PartAction;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.StructureTrees;

/** An image definition made by the wizard from a real PNG asset records its size and opens in its editor. */
class ImageDefinitionInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void newImageDefinitionTakesThePngsRealSize() throws Exception
	{
		// This test is licensed before the model is read; the SVG test is licensed only before it
		// opens its editor.
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile png = model.getAssetsModuleFolder().getDirectory().getFile("logo.png");
		// The size assertions below rely on the asset having been written by this block at 37 by
		// 21.
		if (!png.exists()) {
			ImageLoader loader = new ImageLoader();
			// The image is 37 by 21 pixels at depth 24 with a direct palette; its pixel values
			// play no part in the checks.
			loader.data = new ImageData[] { new ImageData(37, 21, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			loader.save(out, SWT.IMAGE_PNG);
			png.create(new ByteArrayInputStream(out.toByteArray()), true, null);
		}
		// The asset designer's reference name is what the wizard's file field accepts.
		String reference = EditorProjects.designer(png).getPropCnr().getReferencePropName();

		// The override fills the first text field of page index 1 just before the real finish
		// runs, so finish sees the reference; the definition is then expected as Logo.iiziImage.
		assertTrue(EditorProjects.finish(() -> new NewImageDefinitionWizard() {
			@Override
			public boolean performFinish()
			{
				EditorProjects.texts((Composite)getPages()[1].getControl()).get(0).setText(reference);
				return super.performFinish();
			}
		}, "Logo"));
		IFile file = model.getImageDefinitionModuleFolder().getDirectory().getFile("Logo.iiziImage");
		assertTrue(file.exists(), file + " not created");
		PropCnr definition = EditorProjects.data(file);
		// Width and height come from the PNG itself: 37 and 21.
		assertEquals(37, definition.getInt("width"));
		assertEquals(21, definition.getInt("height"));
		ImageDefinitionEditor editor = assertInstanceOf(ImageDefinitionEditor.class, EditorProjects.open(file));

		// selected in the structure tree, the definition fills the property sheet and takes a new resolution (a 2x image)
		assertSame(definition, StructureTrees.select(editor, StructureTrees.shown(editor, "viewer"), ((IPropDesigner)definition).getDesigner())[0]);
		// 74 by 42 is twice 37 by 21 in each dimension.
		IFile png2 = model.getAssetsModuleFolder().getDirectory().getFile("logo2x.png");
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { new ImageData(74, 42, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		png2.create(new ByteArrayInputStream(out.toByteArray()), true, null);
		String reference2 = EditorProjects.designer(png2).getPropCnr().getReferencePropName();
		// The action is read from the editor's field named newResolutionAction.
		PartAction newResolution = ModuleProjectFixture.field(editor, "newResolutionAction", PartAction.class);
		assertTrue(ModuleProjectFixture.ui(newResolution::isEnabled), "New Image Resolution disabled");
		// Only a shell titled with this prefix gets the reference typed and OK pressed; any other
		// shell is recorded and disposed, so the exact title list shows that one dialog opened.
		List<String> titles = UserAnswers.run(Map.of("Select default image", UserAnswers.type(reference2, "OK")), () -> {
			newResolution.run();
			return null;
		});
		assertEquals(List.of("Select default image for new resolution"), titles);
		// Exactly one EditorImageResolution child must exist after the action.
		assertEquals(1, definition.getProps(EditorImageResolution.class).length, "no resolution added");
	}

	@Test
	void newSVGDefinitionAcceptsOnlyAnSVGAssetAndShowsItsSize() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile svg = model.getAssetsModuleFolder().getDirectory().getFile("icon.svg");
		if (!svg.exists()) {
			svg.create(new ByteArrayInputStream("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"24\"><rect width=\"48\" height=\"24\"/></svg>".getBytes()), true, null);
		}
		String reference = EditorProjects.designer(svg).getPropCnr().getReferencePropName();
		java.util.List<String> seen = new java.util.ArrayList<>();
		// The field first gets an unknown reference, then the real one; seen holds in order the
		// error, the cleared error ("null" via String.valueOf), page completeness and the label
		// text.
		assertTrue(EditorProjects.finish(() -> new NewSVGDefinitionWizard() {
			@Override
			public boolean performFinish()
			{
				org.eclipse.jface.wizard.IWizardPage page = getPages()[1];
				Composite control = (Composite)page.getControl();
				org.eclipse.swt.widgets.Text file = EditorProjects.texts(control).get(0);
				file.setText(reference + "x");
				seen.add(page.getErrorMessage());
				file.setText(reference);
				seen.add(String.valueOf(page.getErrorMessage()));
				seen.add(String.valueOf(page.isPageComplete()));
				seen.add(labels(control));
				return super.performFinish();
			}
		}, "Icon"));
		assertEquals("File reference not found", seen.get(0));
		assertEquals("null", seen.get(1));
		assertEquals("true", seen.get(2));
		// Bars around each label make "|48|" match a label reading exactly 48, not 480.
		assertTrue(seen.get(3).contains("|48|") && seen.get(3).contains("|24|"), seen.get(3));
		IFile file = model.getImageDefinitionModuleFolder().getDirectory().getFile("Icon.iiziImage");
		// The stored fileName property must be an AssetReference holding the typed reference.
		assertEquals(reference, ((com.galvedor.prop.AssetReference)EditorProjects.data(file).getProp("fileName")).getReference());
		// the editor's SVG preview is shown once its page took the SVG
		EditorProjects.licensed();
		ImageDefinitionEditor editor = assertInstanceOf(ImageDefinitionEditor.class, EditorProjects.open(file));
		// Polls up to 30000 for the editor's browser field to be set and visible; the console text
		// goes into the failure message.
		assertTrue(com.zaltenex.testsupport.ModuleProjectFixture.waitFor(() -> com.zaltenex.testsupport.ModuleProjectFixture.ui(() -> {
			org.eclipse.swt.browser.Browser browser = com.zaltenex.testsupport.ModuleProjectFixture.field(editor, "browser", org.eclipse.swt.browser.Browser.class);
			return browser != null && browser.isVisible();
		}), 30000),
				"SVG preview hidden: " + EditorProjects.consoleText());
	}

	/** The texts of the labels under the composite, each between bars. */
	private static String labels(Composite parent)
	{
		// A nested composite's result starts with its own bar, so labels 48 and 24 inside one
		// child composite give "||48|24|".
		StringBuilder text = new StringBuilder("|");
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Label l) {
				text.append(l.getText()).append('|');
			} else if (c instanceof Composite cc) {
				text.append(labels(cc));
			}
		}
		return text.toString();
	}
}
