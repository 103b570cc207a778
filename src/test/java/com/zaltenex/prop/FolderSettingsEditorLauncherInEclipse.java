package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ResourcePropertyPage;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.OpenedDialogs;

/**
 * Job 11: the folder settings launcher (double-click of a folder's ".iiziFolder" file) opens the
 * folder's zalteNex property page; any other file opens nothing.
 */
class FolderSettingsEditorLauncherInEclipse
{
	@Test
	void folderSettingsFileOpensTheFoldersPropertyPage() throws Exception
	{
		ModuleModel model = ModuleProjectFixture.model(ModuleProjectFixture.project("SetupApps"));
		IFolder folder = model.getModuleFolder(Folder.PANEL.folderName).getDirectory().getFolder("SetupSettings");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile settings = folder.getFile(".iiziFolder");
		if (!settings.exists()) {
			EditorFolderSettingsProp prop = new EditorFolderSettingsProp(Atom.SETTINGS);
			prop.setString(Atom.DESCR, "Folder settings of the setup tests");
			String[] error = new String[1];
			EditorProjects.ui(() -> error[0] = CreateResourcesFromProperties.createFile(null, "Create folder settings", folder, prop, ".iiziFolder", true));
			assertNull(error[0]);
		}
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null && DesignerProp.getInstance(folder).getFolderPropCnr() != null),
				"the folder's settings did not load");

		Display.getDefault().asyncExec(() -> new FolderSettingsEditorLauncher().open(settings.getLocation()));
		assertInstanceOf(ResourcePropertyPage.class, OpenedDialogs.closePropertyPage(ResourcePropertyPage.class, 20_000));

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
}
