package com.zaltenex.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.jface.PartAction;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.StructureTrees;

/**
 * Font faces, made by the new-file wizard or imported from a CSS file, are font faces files of
 * the styles folder that load and open in the font faces editor.
 */
class FontFacesEditorInEclipse
{
	@AfterEach
	void close()
	{
		// Closing all editors after each test leaves none open for the next one.
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile[] fonts = { model.getAssetsModuleFolder().getDirectory().getFile("brand.woff"), model.getAssetsModuleFolder().getDirectory().getFile("brand.woff2") };
		for (IFile font : fonts) {
			// Eight bytes beginning with the WOFF signature serve as a font asset; no real font
			// data is needed.
			font.create(new java.io.ByteArrayInputStream(new byte[] { 'w', 'O', 'F', 'F', 0, 1, 0, 0 }), true, null);
		}
		assertTrue(EditorProjects.finish(NewFontFacesWizard::new, "NewFontFaces"));
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("NewFontFaces.iiziStyle");
		assertTrue(file.exists(), file + " not created");
		FontFacesEditor editor = assertInstanceOf(FontFacesEditor.class, EditorProjects.open(file));
		// "(No font faces)" is what the preview shows for a file without faces.
		assertTrue(ModuleProjectFixture.waitFor(() -> preview(editor, "return document.body.textContent").contains("(No font faces)"), 30000),
				"no preview: " + EditorProjects.consoleText());

		// a face added and selected in the structure tree fills the property sheet and takes a font file
		org.eclipse.jface.viewers.StructuredViewer tree = StructureTrees.shown(editor, "viewer");
		PartAction addFace = ModuleProjectFixture.field(editor, "addFaceAction", PartAction.class);
		PartAction addFile = ModuleProjectFixture.field(editor, "addFileAction", PartAction.class);
		UserAnswers.run(java.util.Map.of(), () -> {
			addFace.run();
			return null;
		});
		EditorFontFiles[] faces = EditorProjects.data(file).getProps(EditorFontFiles.class);
		// The face just added is the last one.
		EditorFontFiles face = faces[faces.length - 1];
		assertSame(face, StructureTrees.select(editor, tree, face.getDesigner())[0]);
		// Add font file is enabled only once a face is selected.
		assertTrue(ModuleProjectFixture.ui(addFile::isEnabled), "Add font file disabled");
		// each Add font file... opens the chooser of font assets; the chosen asset becomes the new file's asset
		java.util.List<String> refs = new java.util.ArrayList<>();
		for (IFile font : fonts) {
			com.zaltenex.prop.DesignerProp asset = EditorProjects.designer(font);
			// References are kept in the order of fonts, and the face's assets must match in that
			// same order.
			refs.add(asset.getPropCnr().getReferencePropName());
			// back in the editor's window (closing the chooser leaves no window active here, with no window manager)
			org.eclipse.swt.widgets.Shell window = ModuleProjectFixture.ui(() -> editor.getSite().getShell());
			// The chooser can only be answered while the editor's window is active again.
			ModuleProjectFixture.run(window::forceActive);
			assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> window.getDisplay().getActiveShell() == window), 10000), "window not active");
			// The list holds exactly one title: each Add font file... opens the chooser exactly
			// once.
			assertEquals(java.util.List.of("Select Font asset file"), UserAnswers.run(java.util.Map.of("Select Font asset file",
					// answered from the chooser's own event loop (an answer while GTK maps the shell would close it inside its open())
					shell -> shell.getDisplay().asyncExec(() -> UserAnswers.choose(asset, "OK").accept(shell))), () -> {
				addFile.run();
				// the chooser opens once the row has the focus
				org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
				// The UI events are pumped here, for up to 20 s, because the chooser only opens
				// from this loop and its answer arrives through asyncExec.
				for (long end = System.currentTimeMillis() + 20000; !assets(face).containsAll(refs) && System.currentTimeMillis() < end;) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				return null;
			}));
		}
		assertEquals(refs, assets(face), "chosen assets not taken");
		// saved and reopened, the face keeps both files
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(editor::isDirty), 10000), "not dirty");
		ModuleProjectFixture.run(() -> editor.doSave(null));
		assertTrue(ModuleProjectFixture.waitFor(() -> !ModuleProjectFixture.ui(editor::isDirty), 10000), "not saved");
		// The file is read from disk, so the check is on what was saved and not on the model in
		// memory.
		String saved = java.nio.file.Files.readString(file.getLocation().toFile().toPath());
		assertTrue(refs.stream().allMatch(saved::contains), saved);
		EditorProjects.closeEditors();
		assertInstanceOf(FontFacesEditor.class, EditorProjects.open(file));
		// The faces are read again after reopening, so they come from the saved file.
		faces = EditorProjects.data(file).getProps(EditorFontFiles.class);
		assertEquals(refs, assets(faces[faces.length - 1]));
	}

	private static java.util.List<String> assets(EditorFontFiles face)
	{
		// A font file without an asset maps to null, so every file still counts in the list.
		return java.util.Arrays.stream(face.getProps(EditorFontFile.class)).map(f -> f.getAssetReference() == null ? null : f.getAssetReference().getReference()).toList();
	}

	/** What the script returns in the editor's preview browser ("" while the editor has none). */
	private static String preview(Object editor, String script)
	{
		return ModuleProjectFixture.ui(() -> {
			org.eclipse.swt.browser.Browser browser = ModuleProjectFixture.field(editor, "browser", org.eclipse.swt.browser.Browser.class);
			// A script returning null gives the string "null".
			return browser == null ? "" : String.valueOf(browser.evaluate(script));
		});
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
			// The first text field takes the CSS path and the second the name of the file to
			// write.
			java.util.List<org.eclipse.swt.widgets.Text> texts = EditorProjects.texts((org.eclipse.swt.widgets.Composite)wizard.getPages()[0].getControl());
			texts.get(0).setText(css.toString());
			texts.get(1).setText("BrandFaces");
		}));
		IFile file = model.getStyleModuleFolder().getDirectory().getFile("BrandFaces.iiziStyle");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(com.zaltenex.font.prop.EditorFontFaces.class, EditorProjects.data(file));
		EditorProjects.licensed();
		FontFacesEditor editor = assertInstanceOf(FontFacesEditor.class, EditorProjects.open(file));
		assertTrue(ModuleProjectFixture.waitFor(() -> preview(editor, "return document.body.textContent").contains("Brand"), 30000), "no preview");
		// Import font faces... in the editor: the imported face is shown in the tree, selected and previewed
		java.nio.file.Files.write(dir.resolve("extra.woff"), new byte[] { 'w', 'O', 'F', 'F', 0, 1, 0, 0 });
		java.nio.file.Path extra = dir.resolve("extra.css");
		java.nio.file.Files.writeString(extra, "@font-face {\n  font-family: 'Extra';\n  src: url('extra.woff') format('woff');\n}\n");
		// asyncExec keeps the dialog's modal loop from blocking this thread; the dialog is then
		// found by its title.
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(ModuleProjectFixture.field(editor, "importAction", org.eclipse.jface.action.IAction.class)::run);
		org.eclipse.swt.widgets.Shell[] shell = new org.eclipse.swt.widgets.Shell[1];
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> java.util.Arrays.stream(org.eclipse.swt.widgets.Display.getDefault().getShells())
				.filter(s -> ImportFontFaceCSSWizard.title.equals(s.getText())).findFirst().map(s -> shell[0] = s).isPresent()), 10000), "no import dialog");
		ModuleProjectFixture.run(() -> {
			// The WizardDialog is taken from the shell's data to reach the wizard that is open.
			ImportFontFaceCSSWizard wizard = (ImportFontFaceCSSWizard)((org.eclipse.jface.wizard.WizardDialog)shell[0].getData()).getCurrentPage().getWizard();
			wizard.filePage.fileNameField.setText(extra.toString());
			selectProject(wizard.filePage.projectTable, model);
			pressNow(wizard, "Next >");
			pressNow(wizard, "Finish");
		});
		// The import must both select the new face and show it in the preview within the same 30
		// s.
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.ui(() -> java.util.Arrays.stream(com.zaltenex.Activator.getSelectedGProps(
				ModuleProjectFixture.field(editor, "viewer", org.eclipse.jface.viewers.StructuredViewer.class).getSelection())))
				.anyMatch(p -> "extra".equals(p.getPropName())) && preview(editor, "return document.body.textContent").contains("Extra"), 30000),
				"imported face not selected and shown: " + EditorProjects.consoleText());
	}

	private static java.nio.file.Path iconCss(String family, boolean withIcons) throws Exception
	{
		java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("icons");
		// an Internet Explorer file and a TrueType font of this machine (glyphs for A and B)
		java.nio.file.Files.write(dir.resolve("glyphs.eot"), new byte[] { 0, 1, 0, 0 });
		// The first .ttf in sorted order keeps the choice the same on each run; orElseThrow fails
		// when the machine has no TrueType font there.
		try (java.util.stream.Stream<java.nio.file.Path> ttfs = java.nio.file.Files.walk(java.nio.file.Path.of("/usr/share/fonts"))) {
			java.nio.file.Files.copy(ttfs.filter(p -> p.toString().endsWith(".ttf")).sorted().findFirst().orElseThrow(), dir.resolve("glyphs.ttf"));
		}
		java.nio.file.Path css = dir.resolve("glyphs.css");
		// The icon rules are left out when withIcons is false, leaving a CSS with a font face
		// only.
		java.nio.file.Files.writeString(css, "@font-face {\n  font-family: '" + family + "';\n  src: url('glyphs.eot'), url('glyphs.ttf') format('truetype');\n}\n"
				+ (withIcons ? ".gl:before {\n  display: inline-block;\n  font-family: '" + family + "';\n  font-weight: 400;\n}\n"
						+ ".gl-home:before {\n  content: '\\41';\n}\n.gl-star:before {\n  content: '\\42';\n}\n" : ""));
		return css;
	}

	/**
	 * File > Import > Font Icons from CSS: the icons of the CSS become an icon definitions file of the
	 * images folder (prefix "gl-" left out), the font file is copied to the assets, and the file opens.
	 */
	@Test
	void importedFontIconsBecomeAnImageDefinition() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		java.nio.file.Path css = iconCss("Glyphs", true);
		// The clock starts before the import, so the 20 s limit covers the import and the editor's
		// first preview together.
		long start = System.currentTimeMillis();
		assertTrue(EditorProjects.finishThroughPages(ImportFontIconCSSWizard::new, wizard -> {
			ImportFontIconFilePage page = ((ImportFontIconCSSWizard) wizard).filePage;
			page.fileNameText.setText(css.toString());
			selectProject(page.projectTable, model);
			assertTrue(page.isPageComplete(), page.getErrorMessage());
		}));
		// the name page's default name is that of the font file; nothing else was typed
		IFile file = model.getModuleFolder(com.zaltenex.project.Folder.IMAGE.folderName).getDirectory().getFile("glyphs.iiziImage");
		assertTrue(file.exists(), file + " not imported");
		assertTrue(model.getModuleFolder(com.zaltenex.project.Folder.ASSETS.folderName).getDirectory().getFolder("glyphs").getFile("glyphs.ttf").exists(), "font file not copied");
		com.zaltenex.image.prop.EditorFontIconsDefinition icons = assertInstanceOf(com.zaltenex.image.prop.EditorFontIconsDefinition.class, EditorProjects.data(file));
		assertTrue(icons.getProp("home") != null && icons.getProp("star") != null, "icons not imported: " + java.util.Arrays.toString(icons.getProps()));
		// its editor (opened by the import) lists the icons' names, without a freeze of SWT's 10 s evaluate timeout on each script the page is sent
		EditorProjects.licensed();
		Object editor = EditorProjects.open(file);
		// (?s) lets the match cross lines; "home" has to come before "star".
		assertTrue(ModuleProjectFixture.waitFor(() -> preview(editor, "var e=document.getElementById('icons');return e?e.textContent:'';").matches("(?s).*home.*star.*"), 20000)
				&& System.currentTimeMillis() - start < 20000, "icon names not shown within 20 s: " + EditorProjects.consoleText());
		// the page loads the font face of the icons (its TrueType file), so their glyphs are drawn
		String[] status = { "" };
		// Statuses of all faces whose family holds "Glyphs" are joined, so "loaded" means exactly
		// one such face, and it has loaded.
		assertTrue(ModuleProjectFixture.waitFor(() -> "loaded".equals(status[0] = preview(editor,
				"var s='';document.fonts.forEach(function(f){if(f.family.indexOf('Glyphs')>=0)s+=f.status;});return s;")), 20000),
				"font face not loaded by the page: '" + status[0] + "'");
	}

	/** A CSS without icons stays on the file page with an error; a name already imported is refused on the name page. */
	@Test
	void iconImportRefusesCssWithoutIconsAndNamesTaken() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		java.nio.file.Path empty = java.nio.file.Files.createTempDirectory("icons").resolve("plain.css");
		java.nio.file.Files.writeString(empty, ".plain {\n  color: red;\n}\n");
		java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Error boxes with the wizard's title are answered with OK and their titles recorded in
		// seen.
		com.zaltenex.testsupport.ModuleProjectFixture.answerDialogs(ImportFontIconCSSWizard.title, "OK", seen, 20);
		EditorProjects.withWizard(ImportFontIconCSSWizard::new, w -> {
			ImportFontIconCSSWizard wizard = (ImportFontIconCSSWizard) w;
			wizard.filePage.fileNameText.setText(empty.toString());
			selectProject(wizard.filePage.projectTable, model);
			pressNow(wizard, "Next >");
			// Next with a CSS without icons must leave the wizard on the file page.
			assertTrue(wizard.getContainer().getCurrentPage() == wizard.filePage, "moved on without icon definitions");
		});
		assertTrue(!seen.isEmpty(), "no error was shown");

		java.nio.file.Path css = iconCss("Taken", true);
		// An empty file with the name is enough to make that name taken.
		model.getModuleFolder(com.zaltenex.project.Folder.IMAGE.folderName).getDirectory().getFile("Taken.iiziImage")
				.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		EditorProjects.withWizard(ImportFontIconCSSWizard::new, w -> {
			ImportFontIconCSSWizard wizard = (ImportFontIconCSSWizard) w;
			wizard.filePage.fileNameText.setText(css.toString());
			selectProject(wizard.filePage.projectTable, model);
			pressNow(wizard, "Next >");
			assertTrue(wizard.getContainer().getCurrentPage() == wizard.definitionsPage);
			wizard.definitionsPage.nameTexts.get(0).setText("Taken");
			assertTrue(!wizard.definitionsPage.isPageComplete() && wizard.definitionsPage.getErrorMessage() != null
					&& wizard.definitionsPage.getErrorMessage().contains("already exists"), wizard.definitionsPage.getErrorMessage());
			assertTrue(!wizard.canFinish());
		});
	}

	/** Presses the dialog's button as a user does (a message box it opens is answered by answerDialogs). */
	private static void pressNow(org.eclipse.jface.wizard.IWizard wizard, String label)
	{
		org.eclipse.swt.widgets.Button b = com.zaltenex.setup.UserActions.button(wizard.getContainer().getShell(), label);
		assertTrue(b != null && b.isEnabled(), "no enabled " + label);
		// notifyListeners runs the button's listeners at once on the calling thread, so the page
		// has changed when this returns.
		b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static void selectProject(org.eclipse.swt.widgets.Table table, ModuleModel model)
	{
		// setSelection sends no event, so Selection is fired by hand; there is no break, so every
		// row with the project's name is selected in turn.
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().equals(model.getProject().getName())) {
				table.setSelection(i);
				table.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
		}
	}
}
