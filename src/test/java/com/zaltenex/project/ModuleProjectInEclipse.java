/*
 * Eclipse workbench tests for module projects: the module nature, the project model's markers and
 * quick fixes, reloading after an outside edit, and the new folder wizard. Most tests use one
 * project from ModuleProjects.shared(), so each removes the files it made in a finally block to
 * keep later tests' marker counts right. Markers and model loading change asynchronously, so the
 * tests poll with ModuleProjects.waitFor instead of asserting at once. Calls that touch widgets or
 * the marker help registry go through ModuleProjects.onUI. The markers helper reads one resource's
 * markers and the texts helper finds a wizard page's fields.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.prop.DesignerProp;

/** Jobs 6, 7 and 12: the module nature, the project model with its markers and quick fixes, new folders. */
class ModuleProjectInEclipse
{
	/** The nature page's createProject turns a Java project into a loaded module project. */
	@Test
	void addingTheModuleNatureMakesAModuleProject() throws Exception
	{
		IProject project = ModuleProjects.shared();
		// The module nature must come first in the nature list, not just be somewhere in it.
		assertEquals(ModuleNature.NATURE_ID, project.getDescription().getNatureIds()[0]);
		assertTrue(project.getFile(ModuleModel.MODULE_SETTINGS_FILE_NAME).exists());
		// Every Folder value must have made its folder under the module directory.
		for (Folder folder : Folder.values()) {
			assertTrue(project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/" + folder.folderName).exists(), folder.folderName);
		}
		assertTrue(ProjectManager.getInstance().isRegistered(project));
		// DEPTH_INFINITE checks the whole project, so no folder anywhere may be reported missing.
		assertEquals(0, project.findMarkers(ModuleModel.MISSING_RESOURCE_MARKER_ID, true, IResource.DEPTH_INFINITE).length);
	}

	/** Without the Java nature the module nature is refused and nothing is made. */
	@Test
	void theModuleNatureNeedsTheJavaNature() throws Exception
	{
		ModuleProjects.start();
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainProject");
		// The workspace can outlive one run, so the project is made only when it is absent.
		if (!plain.exists()) {
			plain.create(null);
		}
		plain.open(null);
		// An empty descriptor array and a null monitor are enough, because the refusal comes from
		// the missing Java nature.
		assertThrows(CoreException.class, () -> ModuleNature.associateNature(plain, new PluginDescriptor[0], null));
		// A refusal must leave nothing behind: no nature and no settings file.
		assertFalse(plain.hasNature(ModuleNature.NATURE_ID));
		assertFalse(plain.getFile(ModuleModel.MODULE_SETTINGS_FILE_NAME).exists());
	}

	/**
	 * A closed module project leaves the project manager, a reopened one is loaded again; ten times
	 * in a row the open never hangs, marks both badly named files and the explorer shows one module root.
	 */
	@Test
	void closingAndOpeningUnloadsAndReloads() throws Exception
	{
		IProject project = ModuleProjects.create("ReopenModule");
		ProjectManager manager = ProjectManager.getInstance();
		// Two kinds of bad name are tested together: a .txt file and a panel file whose name holds
		// a space.
		IFile badlyNamed = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/notes.txt");
		IFile badlyNamed2 = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/bad name.iiziPanel");
		badlyNamed.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		badlyNamed2.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		// The navigator is selected once and reused in each of the ten rounds.
		org.eclipse.ui.navigator.CommonNavigator navigator = ModuleProjects.select(project);
		for (int i = 0; i < 10; i++) {
			project.close(null);
			// Each reopen starts only after the close has unregistered the project, so every round
			// really reloads.
			ModuleProjects.waitFor(() -> !manager.isRegistered(project), "the closed project to be dropped");
			// The open runs off the test thread with a 60 second limit, so a hang ends in a
			// TimeoutException instead of blocking the run.
			com.zaltenex.setup.UserActions.inBackground(() -> {
				project.open(null);
				return null;
			}).get(60, java.util.concurrent.TimeUnit.SECONDS);
			// A model being registered is not enough; the check waits until it reports that
			// loading has completed.
			ModuleProjects.waitFor(() -> manager.getModuleModel(project) != null && manager.getModuleModel(project).hasCompletedLoading(),
					"the reopened project to load");
			// The markers are checked again after each reopen, and the round number in the message
			// shows which open failed.
			ModuleProjects.waitFor(() -> markers(badlyNamed, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0
					&& markers(badlyNamed2, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0, "both badly named files' markers, open " + i);
			List<String> shown = new java.util.ArrayList<>();
			// The loop variable cannot be captured by the message lambda, so an effectively final
			// copy is made.
			final int open = i;
			// eventually retries the UI check, because the explorer may still be applying updates
			// posted by the open.
			assertTrue(com.zaltenex.testsupport.EditorProjects.eventually(() -> ModuleProjects.onUI(() -> {
				// runs after the explorer's updates that the open posted
				navigator.getCommonViewer().expandToLevel(project, 1);
				shown.clear();
				// Only the project's direct child items are read, after expanding one level.
				for (org.eclipse.swt.widgets.TreeItem item : ((org.eclipse.swt.widgets.TreeItem)navigator.getCommonViewer().testFindItem(project)).getItems()) {
					shown.add(item.getText());
				}
				// A list as long as its set has no repeats: for example, "IIZI Module", "src",
				// "IIZI Module" gives sizes 3 and 2, so the check fails.
				return shown.contains("IIZI Module") && shown.size() == new java.util.HashSet<>(shown).size();
			})), () -> "one module root and no node twice under the project, open " + open + ": " + shown);
		}
	}

	/** The quick fix "Rename the resource" opens the explorer's rename; the name typed there mends the file. */
	@Test
	void aBadlyNamedFileIsRenamedByTheQuickFix() throws Exception
	{
		IProject project = ModuleProjects.shared();
		IFile file = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/bad name.iiziPanel");
		IFile renamed = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/GoodName.iiziPanel");
		file.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		try {
			ModuleProjects.waitFor(() -> markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0, "the resource name marker");
			IMarker marker = markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID)[0];
			// The resolutions come from the registry on the UI thread; orElseThrow fails the test
			// if no fix has that label.
			IMarkerResolution rename = Arrays.stream(ModuleProjects.onUI(() -> IDE.getMarkerHelpRegistry().getResolutions(marker)))
					.filter(f -> f.getLabel().equals("Rename the resource")).findFirst().orElseThrow();
			// The map tells UserAnswers how to answer the dialog under "Rename": type "GoodName",
			// then press OK. run returns what was shown, which is checked below.
			List<String> shown = com.zaltenex.handler.UserAnswers.run(java.util.Map.of("Rename", com.zaltenex.handler.UserAnswers.type("GoodName", "OK")), () -> {
				rename.run(marker);
				return null;
			});
			assertTrue(shown.stream().anyMatch(t -> t.startsWith("Rename")), "no rename dialog, shown: " + shown);
			// The rename finishes asynchronously, so the test waits for both the new file and the
			// removal of the old one.
			ModuleProjects.waitFor(() -> renamed.exists() && !file.exists(), "the renamed file");
			ModuleProjects.waitFor(() -> markers(renamed, ModuleModel.RESOURCE_NAME_MARKER_ID).length == 0, "the marker to go");
		} finally {
			// Either name may exist, depending on how far the test got.
			for (IFile f : new IFile[] { file, renamed }) {
				if (f.exists()) {
					f.delete(true, null);
				}
			}
		}
	}

	/**
	 * A panel changed behind the model's back (IFile.setContents) is reloaded into its live
	 * container; its reference to a missing VirtualSpace gets a problem marker, which goes once mended.
	 */
	@Test
	void anExternalEditIsReloadedAndAMissingReferenceMarked() throws Exception
	{
		com.zaltenex.testsupport.EditorProjects.licensed();
		ModuleModel model = com.zaltenex.testsupport.EditorProjects.model();
		IFile file = com.zaltenex.testsupport.EditorProjects.panel(model, "ExternallyEdited");
		com.galvedor.prop.PropCnr data = com.zaltenex.testsupport.EditorProjects.data(file);
		// The original text is kept so that restoring it can later remove the marker.
		String original = new String(file.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		// The empty components element gets a label child, and a virtualSpace reference to a space
		// that does not exist is added.
		String edited = original.replace("n=\"components\"/>", "n=\"components\"><p c=\"com.zaltenex.panel.prop.EUILabel\" n=\"external\">"
				+ "<p c=\"com.zaltenex.panel.prop.EGridData\" n=\"layout\"/></p></p><p c=\"com.galvedor.prop.vs.VSParticipant\" n=\"virtualSpace\">"
				+ model.getProject().getName() + ":/vs/NoSuchSpace</p>");
		// String.replace silently does nothing when the pattern is absent, so this guards that the
		// edit really happened.
		assertTrue(edited.contains("NoSuchSpace"), original);
		// force is true and no local history is kept.
		file.setContents(new java.io.ByteArrayInputStream(edited.getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, false, null);
		// data was fetched before the edit, so this proves the reload fills the existing container
		// instead of replacing it.
		ModuleProjects.waitFor(() -> ((com.galvedor.prop.PropCnr) data.getProp("components")).getProp("external") != null, "the edit in the live container");
		ModuleProjects.waitFor(() -> Arrays.stream(markers(file, com.zaltenex.prop.PropMarker.MARKER_ID_PROPERTY))
				.anyMatch(m -> m.getAttribute(IMarker.MESSAGE, "").contains("NoSuchSpace")), "the missing reference's marker");
		IMarker marker = markers(file, com.zaltenex.prop.PropMarker.MARKER_ID_PROPERTY)[0];
		assertTrue(marker.isSubtypeOf(IMarker.PROBLEM), marker.getType());
		// Writing back the original text removes the reference, and with it the marker.
		file.setContents(new java.io.ByteArrayInputStream(original.getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, false, null);
		ModuleProjects.waitFor(() -> markers(file, com.zaltenex.prop.PropMarker.MARKER_ID_PROPERTY).length == 0, "the marker to go");
	}

	/** A file not named as its module folder asks is marked; the quick fix deletes it. */
	@Test
	void aWronglyNamedFileIsMarkedAndQuickFixed() throws Exception
	{
		IProject project = ModuleProjects.shared();
		IFile file = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/notes.txt");
		file.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		try {
			checkMarkedAndQuickFixed(file);
		} finally {
			if (file.exists()) {
				file.delete(true, null);
			}
		}
	}

	/** The quick fix "Delete the file" of one wrongly named file finds the other wrongly named file's marker too. */
	@Test
	void aQuickFixFindsTheOtherMarkersItCanFix() throws Exception
	{
		IProject project = ModuleProjects.shared();
		IFile file = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/first.txt");
		IFile other = project.getFile(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/second.txt");
		file.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		other.create(new java.io.ByteArrayInputStream("text".getBytes()), true, null);
		try {
			ModuleProjects.waitFor(() -> markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0
					&& markers(other, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0, "both resource name markers");
			IMarker marker = markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID)[0];
			IMarker otherMarker = markers(other, ModuleModel.RESOURCE_NAME_MARKER_ID)[0];
			IMarkerResolution delete = Arrays.stream(ModuleProjects.onUI(() -> IDE.getMarkerHelpRegistry().getResolutions(marker)))
					.filter(f -> f.getLabel().equals("Delete the file")).findFirst().orElseThrow();
			// findOtherMarkers gets both markers and must return the second one, which another
			// file holds.
			IMarker[] found = ((org.eclipse.ui.views.markers.WorkbenchMarkerResolution)delete).findOtherMarkers(new IMarker[] { marker, otherMarker });
			assertTrue(Arrays.asList(found).contains(otherMarker), "other markers found: " + Arrays.toString(found));
		} finally {
			for (IFile f : new IFile[] { file, other }) {
				if (f.exists()) {
					f.delete(true, null);
				}
			}
		}
	}

	/**
	 * Waits for a resource name marker on the file, checks that it is an error problem with
	 * exactly two quick fixes, then runs "Delete the file".
	 */
	private static void checkMarkedAndQuickFixed(IFile file) throws Exception
	{
		// The marker can appear before its attributes are set; the default -1 means the severity
		// is still missing.
		ModuleProjects.waitFor(() -> markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID).length > 0
				&& markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID)[0].getAttribute(IMarker.SEVERITY, -1) >= 0, "the resource name marker");
		IMarker marker = markers(file, ModuleModel.RESOURCE_NAME_MARKER_ID)[0];
		assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(marker.isSubtypeOf(IMarker.PROBLEM), "not a problem marker: " + marker.getType());
		IMarkerResolution[] fixes = ModuleProjects.onUI(() -> IDE.getMarkerHelpRegistry().getResolutions(marker));
		List<String> labels = Arrays.stream(fixes).map(IMarkerResolution::getLabel).toList();
		// The failure message also lists QuickFixer's own resolutions, so a registry difference is
		// easy to see.
		assertEquals(2, fixes.length, labels + " for " + marker.getType() + " " + marker.getAttributes() + ", QuickFixer itself gives "
				+ Arrays.stream(new com.zaltenex.quickfix.QuickFixer().getResolutions(marker)).map(IMarkerResolution::getLabel).toList());
		IMarkerResolution delete = Arrays.stream(fixes).filter(f -> f.getLabel().equals("Delete the file")).findFirst().orElseThrow();
		ModuleProjects.onUI(() -> {
			delete.run(marker);
			return null;
		});
		// This is checked without waiting, so the delete must be done when run returns.
		assertFalse(file.exists());
	}

	/** A deleted module folder is marked missing on the project; the quick fix creates it again. */
	@Test
	void aMissingModuleFolderIsMarkedAndRecreated() throws Exception
	{
		IProject project = ModuleProjects.create("MissingFolderModule");
		IFolder style = project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/style");
		// After the folder is deleted, closing and reopening makes the load find it missing.
		style.delete(true, null);
		project.close(null);
		project.open(null);
		// the marker is made first and given its attributes (its quick fix among them) a moment later
		ModuleProjects.waitFor(() -> Arrays.stream(markers(project, ModuleModel.MISSING_RESOURCE_MARKER_ID)).anyMatch(m -> m.getAttribute(IMarker.MESSAGE, null) != null),
				"the missing folder marker");
		IMarker marker = markers(project, ModuleModel.MISSING_RESOURCE_MARKER_ID)[0];
		IMarkerResolution[] fixes = ModuleProjects.onUI(() -> IDE.getMarkerHelpRegistry().getResolutions(marker));
		// The only resolution must be the one that recreates folders.
		assertEquals(List.of("Create Module project folders"), Arrays.stream(fixes).map(IMarkerResolution::getLabel).toList());
		ModuleProjects.onUI(() -> {
			fixes[0].run(marker);
			return null;
		});
		assertTrue(style.exists());
	}

	/** The new folder wizard, as opened on the selected project, creates the folder in the chosen module folder. */
	@Test
	void newFolderWizardCreatesTheFolder() throws Exception
	{
		IProject project = ModuleProjects.shared();
		ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
		ModuleProjects.select(project);
		// The panel folder's reference name is what the wizard's second field accepts as the
		// target module folder.
		String panels = model.getPanelModuleFolder().getContainer().getReferencePropName();
		IFolder created = ModuleProjects.onUI(() -> {
			NewFolderWizard wizard = new NewFolderWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// create() builds the page controls, which the text search below needs.
			dialog.create();
			try {
				// Field order follows the widget tree depth first: the first Text is the folder
				// name and the second is the module folder.
				List<Text> texts = texts((Composite)wizard.getPages()[0].getControl());
				texts.get(0).setText("Sub");
				texts.get(1).setText(panels);
				assertTrue(wizard.canFinish(), wizard.getPages()[0].getErrorMessage());
				assertTrue(wizard.performFinish());
			} finally {
				// The dialog is closed even when an assertion fails, so no modal shell is left
				// open.
				dialog.close();
			}
			// The wizard adds the panel module folder's extension to the typed name.
			return project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/panel/Sub" + model.getPanelModuleFolder().extension);
		});
		assertTrue(created.exists(), created.toString());
		// The new folder must be known to the designer property model.
		assertNotNull(DesignerProp.getInstance(created));
		assertEquals(0, markers(created, ModuleModel.RESOURCE_NAME_MARKER_ID).length);
	}

	/**
	 * Returns the resource's own markers of the type and its subtypes, or an empty array once the
	 * resource is gone, so polling after a delete works. A CoreException becomes an AssertionError
	 * so lambdas can call it.
	 */
	static IMarker[] markers(IResource resource, String type)
	{
		try {
			return resource.exists() ? resource.findMarkers(type, true, IResource.DEPTH_ZERO) : new IMarker[0];
		} catch (CoreException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Collects Text widgets depth first in child order by recursing into nested composites.
	 */
	static List<Text> texts(Composite parent)
	{
		List<Text> texts = new java.util.ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Text t) {
				texts.add(t);
			} else if (c instanceof Composite composite) {
				texts.addAll(texts(composite));
			}
		}
		return texts;
	}
}
