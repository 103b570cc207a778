/*
 * Drives the quick-start module project wizard through its pages with
 * NewModuleProjectWizards.finish, then checks the workspace it leaves: natures, selector files,
 * panel folders and their folder settings, the VirtualSpace and its participants, the module app
 * reference, the font assets and the base text table. Each test first calls freshProject, which
 * resets the client preferences and the static clientDevice field of PanelEditor and deletes any
 * project of the same name. Each test closes its editors in a finally block, so a failed assertion
 * does not leave dirty editors open. Both tests end with opensCleanTwice, which compares file
 * modification stamps before and after a close-all and reopen, so that opening a panel is shown to
 * write nothing.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.vs.VSParticipantReference;
import com.galvedor.prop.vs.VSReference;
import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.selector.prop.EditorSelectorReference;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * The quick-start module project wizard, run through its pages as a user does, creates its
 * project from the startup templates.
 */
class NewModuleProjectWizardStartupInEclipse
{
	/**
	 * Device names used in two forms: lowercase in paths such as "panel/phone" plus the panel
	 * extension, and capitalised in panel file names and titles, so "tablet" gives MainTablet and
	 * "Main Tablet Panel".
	 */
	private static final List<String> DEVICES = List.of("phone", "tablet", "desktop");

	/**
	 * All device types and text tables: the Java module project with the selectors, one panel folder
	 * and panel per device, the VirtualSpace named after the project with the panels as
	 * participants, the module app pointing at it, FontAwesome, and the label texts moved into the
	 * base text table; the panels open clean, and again after closing.
	 */
	@Test
	void createsTheProjectFromTheTemplates() throws Exception
	{
		String name = "QuickStartAll";
		// freshProject deletes any existing project of this name, so the wizard never sees the
		// name as taken.
		IProject project = freshProject(name);
		try {
			// The body sits in a helper so that the finally block closes the editors whichever
			// assertion fails.
			createsTheProjectFromTheTemplates(name, project);
		} finally {
			closeEditors();
		}
	}

	/**
	 * Passes true for allPages, so Next is pressed through every page before Finish, and then
	 * asserts on what was created.
	 */
	private static void createsTheProjectFromTheTemplates(String name, IProject project) throws Exception
	{
		finished(NewModuleProjectWizards.finish(NewModuleProjectWizardStartup::new, wizard -> {
			// The first text of page 0 is used as the project name, and the second text of page 1
			// gets the language code, which later shows up in the text table name i18n-en.
			texts(wizard.getPages()[0].getControl()).get(0).setText(name);
			texts(wizard.getPages()[1].getControl()).get(1).setText("en");
		}, true));

		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertTrue(project.hasNature(ModuleNature.NATURE_ID));
		// Blocks until the module model has finished loading, because its folders and settings are
		// read below.
		ModuleModel model = loaded(project);
		IFolder module = project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME);
		for (String device : DEVICES) {
			// Each device gets three selectors, for example phone, phone+landscape and
			// phone+portrait, which makes nine selector files for the three devices.
			for (String selector : List.of(device, device + "+landscape", device + "+portrait")) {
				assertTrue(module.getFile("selector/" + selector + FileExtension.SELECTOR.extension).exists(), selector);
			}
		}

		// The expected reference is the VirtualSpace folder's reference name, a slash and the
		// project name; both the panels and the module app must carry exactly this string.
		String vsReference = model.getVirtualSpaceModuleFolder().getContainer().getReferencePropName() + "/" + name;
		IFile vsFile = module.getFile("vs/" + name + FileExtension.VIRTUAL_SPACE.extension);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(vsFile);
		Set<String> participants = new TreeSet<>();
		// Participant references go into a TreeSet so that the later comparison with the panel
		// names ignores order.
		for (GProp<?> p : vs.getParticipantsHolder().getProps()) {
			participants.add(((VSParticipantReference)p).getReference());
		}

		Set<String> panels = new TreeSet<>();
		List<IFile> panelFiles = new ArrayList<>();
		// Label texts are expected to refer into this table, for example
		// QuickStartAll:/text/i18n-en followed by a slash and the label's prop name.
		String textTable = name + ":/text/i18n-en";
		// The base table is loaded once, and each panel's default text table is compared with this
		// same object.
		PropCnr base = EditorProjects.data(module.getFile("text/i18n-en" + FileExtension.TEXT.extension));
		for (String device : DEVICES) {
			IFolder folder = module.getFolder("panel/" + device + FileExtension.PANEL.extension);
			EditorFolderSettingsProp settings = (EditorFolderSettingsProp)Activator.loadPropertiesFile(folder.getFile(".iiziFolder"));
			assertEquals(name + ":/selector/" + device, ((EditorSelectorReference)settings.getProp(Atom.SELECTOR)).getReference());
			GThemes themes = (GThemes)settings.getProp(Atom.THEMES).getPropValue();
			// Only desktop has desktop themes, while phone and tablet have mobile ones, so for
			// these three devices each flag is the negation of the other.
			assertEquals(!device.equals("desktop"), themes.isMobile(), device + " themes " + themes);
			assertEquals(device.equals("desktop"), themes.isDesktop(), device + " themes " + themes);

			// For "phone" this gives panel/phone plus the extension, then MainPhone plus the same
			// extension: the panel file has the same extension as its folder.
			IFile file = folder.getFile("Main" + Character.toUpperCase(device.charAt(0)) + device.substring(1) + FileExtension.PANEL.extension);
			EUIPanel panel = (EUIPanel)EditorProjects.data(file);
			panelFiles.add(file);
			panels.add(panel.getReferencePropName());
			assertEquals(vsReference, ((VSReference)panel.getProp(Atom.VIRTUALSPACE)).getReference(), file.toString());
			// The panel's VirtualSpace and its default text table are polled with eventually and
			// compared by identity with the objects loaded above.
			assertTrue(EditorProjects.eventually(() -> panel.getVirtualSpace() == vs), file + " takes part in the VirtualSpace");
			assertTrue(EditorProjects.eventually(() -> panel.getDefaultTextTable() == base), file + " default text table");
			EUILabel title = panel.getAllProps(EUILabel.class)[0];
			// The first label's text must hold a ref attribute naming the base table and the
			// label's own prop name, which is how the moved label text is referenced.
			assertTrue(title.getText().contains("ref=\"" + textTable + "/" + title.getPropName() + "\""), title.getText());
		}
		// Equal sets mean every panel is a participant and no participant lacks a panel.
		assertEquals(panels, participants);

		VSReference app = (VSReference)model.getSettings().getModuleApp().getProp(Atom.VIRTUALSPACE);
		assertEquals(vsReference, app.getReference());
		// assertSame requires the reference to resolve to the very VirtualSpace object loaded
		// above.
		assertSame(vs, app.getTargetReference());

		IFolder font = module.getFolder("assets/fontawesome-webfont");
		// Five font formats are expected side by side in the asset folder.
		for (String extension : List.of("eot", "svg", "ttf", "woff", "woff2")) {
			assertTrue(font.getFile("fontawesome-webfont." + extension).exists(), extension);
		}
		assertTrue(module.getFile("image/fontawesome-webfont" + FileExtension.IMAGE.extension).exists());

		for (String device : DEVICES) {
			// For desktop, the base table key is desktopTitle and its raw value is "Main Desktop
			// Panel".
			assertEquals("Main " + Character.toUpperCase(device.charAt(0)) + device.substring(1) + " Panel",
					((KStringProp)base.getProp(device + "Title")).getPropValue().getRawString());
		}
		// No missing-resource marker may exist anywhere in the project, since DEPTH_INFINITE
		// includes all descendants.
		assertEquals(0, project.findMarkers(ModuleModel.MISSING_RESOURCE_MARKER_ID, true, IResource.DEPTH_INFINITE).length);

		// The panels the wizard opened are checked as they are, then after a close-all and reopen.
		opensCleanTwice(panelFiles);
	}

	/** The panels the wizard opened are clean, and again after Close All and reopening, with their files unchanged. */
	private static void opensCleanTwice(List<IFile> files) throws InterruptedException
	{
		// Stamps are taken before anything is reopened, so an unchanged list afterwards shows that
		// neither opening nor closing saved a panel file.
		List<Long> stamps = files.stream().map(IFile::getModificationStamp).toList();
		openClean(files, "opened by the wizard");
		// With false, closeAllEditors does not prompt to save, so a dirty editor cannot block
		// here.
		EditorProjects.ui(() -> EditorProjects.page().closeAllEditors(false));
		openClean(files, "reopened");
		assertEquals(stamps, files.stream().map(IFile::getModificationStamp).toList(), "the panel files were written");
	}

	/** Opens the panels (or takes their open editors); none of them is, or within ten seconds becomes, dirty. */
	private static void openClean(List<IFile> files, String when) throws InterruptedException
	{
		List<IEditorPart> editors = files.stream().map(EditorProjects::open).toList();
		// The dirty check runs on the UI thread through onUI; the message supplier runs only on
		// failure and lists the titles of the dirty editors.
		assertFalse(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> editors.stream().anyMatch(IEditorPart::isDirty))),
				() -> "a panel " + when + " is dirty: " + ModuleProjects.onUI(() -> editors.stream().filter(IEditorPart::isDirty).map(IEditorPart::getTitle).toList()));
	}

	/**
	 * The page is complete only with a free name and at least one device type; without text tables
	 * only the chosen device's panel is made, and its label keeps its own text.
	 */
	@Test
	void makesOnlyTheChosenDevicesAndKeepsTextsWithoutTextTables() throws Exception
	{
		String name = "QuickStartDesktop";
		IProject project = freshProject(name);
		// A project named QuickStartTaken is created if it is missing, so the wizard can be given
		// a name that is already in use.
		IProject taken = ResourcesPlugin.getWorkspace().getRoot().getProject("QuickStartTaken");
		if (!taken.exists()) {
			taken.create(null);
		}
		try {
			makesOnlyTheChosenDevices(name, project, taken);
		} finally {
			closeEditors();
		}
	}

	/**
	 * Fills page 0 step by step and checks after each step whether it is complete, then finishes
	 * with allPages true.
	 */
	private static void makesOnlyTheChosenDevices(String name, IProject project, IProject taken) throws Exception
	{
		finished(NewModuleProjectWizards.finish(NewModuleProjectWizardStartup::new, wizard -> {
			Control page = wizard.getPages()[0].getControl();
			Text nameText = texts(page).get(0);
			// The existing project's name goes in first and must leave the page incomplete before
			// the free name replaces it.
			nameText.setText(taken.getName());
			assertFalse(wizard.getPages()[0].isPageComplete(), "the name of an existing project");
			nameText.setText(name);
			// Each click toggles one box; the assertion below expects the three clicks to leave no
			// device chosen.
			for (String label : List.of("Phone", "Tablet", "Desktop")) {
				click(page, label);
			}
			assertFalse(wizard.getPages()[0].isPageComplete(), "no device type chosen");
			// Desktop is turned back on and the text-table box is toggled, so only the desktop
			// panel is made and no table is created.
			click(page, "Desktop");
			click(page, "Create text tables with automatic translation");
			assertTrue(wizard.canFinish(), wizard.getPages()[0].getErrorMessage());
		}, true));

		loaded(project);
		IFolder module = project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME);
		// The phone and tablet panel folders and the phone selector must all be absent when only
		// desktop was chosen.
		assertFalse(module.getFolder("panel/phone" + FileExtension.PANEL.extension).exists());
		assertFalse(module.getFolder("panel/tablet" + FileExtension.PANEL.extension).exists());
		assertFalse(module.getFile("selector/phone" + FileExtension.SELECTOR.extension).exists());
		IFile desktop = module.getFile("panel/desktop" + FileExtension.PANEL.extension + "/MainDesktop" + FileExtension.PANEL.extension);
		EUIPanel panel = (EUIPanel)EditorProjects.data(desktop);
		// Without a default text table, the label holds the literal title rather than a ref into a
		// table.
		assertNull(panel.getDefaultTextTable());
		assertEquals("Main Desktop Panel", panel.getAllProps(EUILabel.class)[0].getText());
		// Comparing with an empty list, rather than asserting emptiness, makes a failure show the
		// names of the text files found.
		assertEquals(List.of(), java.util.Arrays.stream(module.getFolder("text").members()).map(IResource::getName)
				.filter(n -> n.endsWith(FileExtension.TEXT.extension)).toList());
		opensCleanTwice(List.of(desktop));
	}

	/**
	 * Messages are checked before the closed flag, so a dialog the wizard showed explains a failed
	 * finish; both checks append the plug-in console text.
	 */
	static void finished(NewModuleProjectWizards.Finished finished)
	{
		assertEquals(List.of(), finished.messages(), "the wizard showed messages; plug-in console:\n" + EditorProjects.consoleText());
		assertTrue(finished.closed(), "the wizard did not finish; plug-in console:\n" + EditorProjects.consoleText());
	}

	/** A new workbench's project: the panel editors' client settings as a new workbench has them (unset, read again on the next open). */
	private static IProject freshProject(String name) throws Exception
	{
		EditorProjects.licensed();
		for (String key : List.of("client.device", "client.theme.desktop", "client.theme.mobile")) {
			Activator.getInstance().getPreferenceStore().setToDefault(key);
		}
		// clientDevice is cleared by reflection; set(null, null) works only because the field is
		// static, the first null standing for the absent instance.
		java.lang.reflect.Field clientDevice = com.zaltenex.panel.PanelEditor.class.getDeclaredField("clientDevice");
		clientDevice.setAccessible(true);
		clientDevice.set(null, null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Both flags true: forced deletion that also removes the project content on disk.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		return project;
	}

	private static ModuleModel loaded(IProject project)
	{
		// Waits until the model exists and reports its loading complete, then fetches it again
		// because the lambda's local variable is not visible here.
		ModuleProjects.waitFor(() -> {
			ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
			return model != null && model.hasCompletedLoading();
		}, "the module model of " + project.getName());
		return ProjectManager.getInstance().getModuleModel(project);
	}

	/** Saves what the wizard and its editors changed (so that no save prompt holds up the workbench's close) and closes the editors. */
	private static void closeEditors()
	{
		EditorProjects.ui(() -> {
			PlatformUI.getWorkbench().saveAllEditors(false);
			EditorProjects.page().closeAllEditors(false);
		});
	}

	/**
	 * The page control must be a Composite, otherwise this cast throws.
	 */
	private static List<Text> texts(Control page)
	{
		return EditorProjects.texts((Composite)page);
	}

	/** Clicks the check box of that label under the control, as a user does. */
	private static void click(Control control, String label)
	{
		// setSelection alone sends no event, so a Selection event is sent by hand to let the
		// page's listeners update. Unlike press, this ignores the enabled state and keeps
		// searching after a match, so every box with that label is toggled.
		if (control instanceof Button b && label.equals(b.getText())) {
			b.setSelection(!b.getSelection());
			b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		} else if (control instanceof Composite c) {
			for (Control child : c.getChildren()) {
				click(child, label);
			}
		}
	}
}
