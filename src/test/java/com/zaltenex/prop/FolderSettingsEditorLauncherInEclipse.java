/*
 * Drives the folder settings launcher and the resource property page against the "SetupApps"
 * module project fixture inside the workbench. Each workspace case creates its folder under the
 * panel module folder when missing and writes a ".iiziFolder" settings file through
 * CreateResourcesFromProperties on the UI thread. It then polls until DesignerProp has loaded the
 * folder's property container, because the launcher and the page both read the folder through it.
 * The last case checks FolderPropCnr.isFolderEmpty in memory, with no workspace.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ResourcePropertyPage;
import com.zaltenex.selector.prop.EditorSelectorReference;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.OpenedDialogs;

/**
 * The folder settings launcher (double-click of a folder's ".iiziFolder" file) opens the
 * folder's zalteNex property page; any other file opens nothing.
 */
class FolderSettingsEditorLauncherInEclipse
{
	@Test
	void folderSettingsFileOpensTheFoldersPropertyPage() throws Exception
	{
		ModuleModel model = ModuleProjectFixture.model(ModuleProjectFixture.project("SetupApps"));
		// The folder is only created when absent, so a rerun in the same workspace reuses the
		// folder and the settings file from an earlier run.
		IFolder folder = model.getModuleFolder(Folder.PANEL.folderName).getDirectory().getFolder("SetupSettings");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile settings = folder.getFile(".iiziFolder");
		if (!settings.exists()) {
			EditorFolderSettingsProp prop = new EditorFolderSettingsProp(Atom.SETTINGS);
			prop.setString(Atom.DESCR, "Folder settings of the setup tests");
			// A one-element array carries createFile's result out of the UI lambda; the case
			// requires it to be null.
			String[] error = new String[1];
			EditorProjects.ui(() -> error[0] = CreateResourcesFromProperties.createFile(null, "Create folder settings", folder, prop, ".iiziFolder", true));
			assertNull(error[0]);
		}
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null && DesignerProp.getInstance(folder).getFolderPropCnr() != null),
				"the folder's settings did not load");

		// Queued with asyncExec so this thread stays free to wait for and close the page while the
		// launcher's dialog runs on the UI thread.
		Display.getDefault().asyncExec(() -> new FolderSettingsEditorLauncher().open(settings.getLocation()));
		// a property dialog that another test's code opened on a project may come up first
		ResourcePropertyPage opened;
		// Each page found is closed; one whose element is not this folder's designer only sends
		// the loop round for another wait of up to 20 seconds, and a wait that finds nothing fails
		// assertInstanceOf on null.
		do {
			opened = assertInstanceOf(ResourcePropertyPage.class, OpenedDialogs.closePropertyPage(ResourcePropertyPage.class, 20_000));
		} while (opened.getElement() != DesignerProp.getInstance(folder).getFolderPropCnr().getDesigner());

		IFile other = folder.getFile("notes.txt");
		if (!other.exists()) {
			other.create(new ByteArrayInputStream("notes".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		Display.getDefault().asyncExec(() -> new FolderSettingsEditorLauncher().open(other.getLocation()));
		// a property dialog that another test's code opened on a project may still come up: only one
		// on this folder counts
		Object page = OpenedDialogs.closePropertyPage(ResourcePropertyPage.class, 3_000);
		assertTrue(page == null || ((ResourcePropertyPage) page).getElement() != DesignerProp.getInstance(folder).getFolderPropCnr().getDesigner(), "a plain file opened the folder settings");
	}

	/**
	 * The page shows the settings a quick-start panel folder holds, and an edit of them changes those
	 * very properties, which the model reads.
	 */
	@Test
	void pageEditsTheQuickStartSettings() throws Exception
	{
		ModuleModel model = ModuleProjectFixture.model(ModuleProjectFixture.project("SetupApps"));
		// A separate folder from the first case, so the two cases' settings files never mix.
		IFolder folder = model.getModuleFolder(Folder.PANEL.folderName).getDirectory().getFolder("PhonePanels");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		// as NewModuleProjectWizardStartupPage1.createPanelFile writes them
		EditorFolderSettingsProp prop = new EditorFolderSettingsProp(Atom.SETTINGS);
		prop.setString(Atom.DESCR, "Folder with Selector for panels of type phone");
		EditorSelectorReference selector = new EditorSelectorReference(Atom.SELECTOR, "SetupApps:/selector/phone");
		selector.setPropPrivate(true);
		prop.addProp2(selector);
		// The themes start as DEFAULT_MOBILE so that the later edit to DEFAULT_DESKTOP can be told
		// apart in the model.
		prop.addProp2(new ThemesProp(Atom.THEMES, GThemes.DEFAULT_MOBILE));
		String[] error = new String[1];
		// Unlike the first case, the file is written on every run, not only when missing.
		EditorProjects.ui(() -> error[0] = CreateResourcesFromProperties.createFile(null, "Create phone folder settings", folder, prop, ".iiziFolder", true));
		assertNull(error[0]);
		// Also waits for getSettings, because the page's editors are filled from those settings.
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null && DesignerProp.getInstance(folder).getFolderPropCnr() != null
				&& DesignerProp.getInstance(folder).getFolderPropCnr().getSettings() != null), "the folder's settings did not load");

		ResourcePropertyPage page = new ResourcePropertyPage();
		PreferenceDialog dialog = ModuleProjectFixture.showPage(page, folder);
		try {
			Composite control = (Composite) ModuleProjectFixture.ui(page::getControl);
			assertEquals("Folder with Selector for panels of type phone", ModuleProjectFixture.ui(() -> editorText(control, "$descr").getText()));
			// Only non-empty is checked, since the selector reference's shown text is not fixed
			// here.
			assertFalse(ModuleProjectFixture.ui(() -> editorText(control, "$selector").getText()).isEmpty());
			assertEquals(GThemes.DEFAULT_MOBILE.dataToString(), ModuleProjectFixture.ui(() -> editorText(control, "$themes").getText()));

			EditorProjects.ui(() -> editorText(control, "$themes").setText(GThemes.DEFAULT_DESKTOP.dataToString()));
			assertTrue(ModuleProjectFixture.ui(page::performOk));
		} finally {
			// Closed in finally so a failed assertion does not leave the dialog open over later
			// cases.
			EditorProjects.ui(dialog::close);
		}
		EditorFolderSettingsProp settings = DesignerProp.getInstance(folder).getFolderPropCnr().getSettings();
		// Three properties are description, selector and themes; an edit that added a new themes
		// property instead of changing the existing one would make four.
		assertEquals(3, settings.getPropCount(), "an edit added a property of its own");
		// Desktop and not mobile shows the old value was replaced, not combined with the new one.
		assertTrue(settings.getThemesMask().isDesktop() && !settings.getThemesMask().isMobile(), "themes read: " + settings.getThemesMask());
	}

	/** A folder is empty until it holds a file or a folder; its settings do not count. */
	@Test
	void folderIsEmptyOnlyWithoutFilesAndFolders()
	{
		FolderPropCnr folder = new FolderPropCnr();
		// A settings child alone keeps the folder empty.
		folder.addProp2(new EditorFolderSettingsProp(Atom.SETTINGS));
		assertTrue(folder.isFolderEmpty());
		// One sub-folder is enough to make it non-empty.
		folder.addProp2(new FolderPropCnr(Atom.get("Sub"), null));
		assertFalse(folder.isFolderEmpty());
	}

	/** The text field of the page's editor of that property. */
	private static Text editorText(Composite parent, String propertyName)
	{
		// Walks every text field under parent, maps each to its BaseEditor and reads that editor's
		// private "info" field for the property name; the first match wins.
		for (Text text : EditorProjects.texts(parent)) {
			BaseEditor<?, ?> editor = BaseEditor.getBaseEditor(text);
			if (editor != null && ModuleProjectFixture.field0(editor, "info", PropertyEditorInfo.class).propertyName.equals(propertyName)) {
				return text;
			}
		}
		// Fails the case when no editor of that property is shown.
		throw new AssertionError("no editor of " + propertyName);
	}
}
