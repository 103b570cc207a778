/*
 * Checks, in a running workbench, how the explorer presents a module project and how
 * ResourceTester classifies resources. One test reads the viewer's content and label providers
 * directly, for the project's children and for those of its first child. Another creates three
 * panels, reads their order under the panel folder, and opens the tree's context menu while a log
 * listener gathers ERROR statuses. The last calls ResourceTester.test with the "module" property
 * on several resources.
 */
package com.zaltenex.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.jupiter.api.Test;

import com.zaltenex.ResourceTester;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.testsupport.EditorProjects;

/** The zalteNex Explorer shows a module project through the model, and the testers tell module resources. */
class ExplorerInEclipse
{
	/**
	 * The project shows the module root instead of the module directory and settings file; the root shows the
	 * module folders, titled as their Folder.
	 */
	@Test
	void explorerShowsTheModuleFolders() throws Exception
	{
		IProject project = ModuleProjects.shared();
		CommonNavigator navigator = ModuleProjects.select(project);
		// Only CommonNavigatorEx is accepted; the actual class name is the failure message.
		assertTrue(navigator instanceof CommonNavigatorEx, navigator.getClass().getName());
		List<List<String>> labels = ModuleProjects.onUI(() -> {
			CommonViewer viewer = navigator.getCommonViewer();
			ITreeContentProvider content = (ITreeContentProvider)viewer.getContentProvider();
			ILabelProvider labelProvider = (ILabelProvider)viewer.getLabelProvider();
			// children[0] is taken as the module root; the next assertion requires its label to be
			// "IIZI Module".
			Object[] children = content.getChildren(project);
			return List.of(Arrays.stream(children).map(labelProvider::getText).toList(),
					Arrays.stream(content.getChildren(children[0])).map(labelProvider::getText).toList());
		});
		assertEquals("IIZI Module", labels.get(0).get(0));
		assertTrue(labels.get(0).contains("src"), labels.get(0).toString());
		// Each Folder constant's title must be among the root's children; extra children are
		// allowed.
		for (Folder folder : Folder.values()) {
			assertTrue(labels.get(1).contains(folder.title), folder.title + " in " + labels.get(1));
		}
	}

	/**
	 * A folder's panels are listed by name, not in the order they were made; the explorer's context menu
	 * opens with no error logged and one New.
	 */
	@Test
	void panelsAreListedByNameAndTheMenuHasOneNew() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder panels = model.getPanelModuleFolder().getDirectory();
		// The names differ in case and are made in non-alphabetical order. The expected order
		// alpha, Mike, Zulu therefore shows a case-insensitive sort by name, not creation order.
		List<String> names = List.of("Zulu", "alpha", "Mike");
		for (String name : names) {
			EditorProjects.panel(model, name);
		}
		CommonNavigator navigator = ModuleProjects.select(EditorProjects.designer(panels.getFile("Mike.iiziPanel")));
		List<String> listed = ModuleProjects.onUI(() -> {
			TreeItem folder = (TreeItem)navigator.getCommonViewer().testFindItem(DesignerProp.getInstance(panels));
			// Only the panels made here are kept, since the folder may also hold panels from other
			// tests.
			return Arrays.stream(folder.getItems()).map(TreeItem::getText).filter(names::contains).toList();
		});
		assertEquals(List.of("alpha", "Mike", "Zulu"), listed);

		List<String> errors = new ArrayList<>();
		// Records ERROR statuses from any plug-in. It is removed in finally so it never outlives
		// the test.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status.getMessage() + " " + status.getException());
			}
		};
		Platform.addLogListener(log);
		List<String> items;
		try {
			items = ModuleProjects.onUI(() -> {
				Menu menu = navigator.getCommonViewer().getControl().getMenu();
				// Sending SWT.Show lets the menu's listeners fill it, as a real opening does. Hide
				// is sent afterwards to leave it closed.
				menu.notifyListeners(SWT.Show, new Event());
				List<String> texts = Arrays.stream(menu.getItems()).map(MenuItem::getText).toList();
				menu.notifyListeners(SWT.Hide, new Event());
				return texts;
			});
		} finally {
			Platform.removeLogListener(log);
		}
		assertEquals(List.of(), errors, "logged while the menu opened");
		// Ampersands are removed before matching, so a mnemonic "&New" still counts as New.
		assertEquals(1, items.stream().filter(t -> t.replace("&", "").startsWith("New")).count(), items.toString());
	}

	/** ResourceTester's "module": a module project and its module directory pass, other resources don't. */
	@Test
	void resourceTesterTellsModuleResources() throws Exception
	{
		IProject module = ModuleProjects.shared();
		IProject java = ModuleProjects.createJavaProject("TesterJava");
		ResourceTester tester = new ResourceTester();
		assertTrue(tester.test(module, "module", new Object[0], null));
		assertTrue(tester.test(module.getFolder(ModuleModel.MODULE_DIRECTORY_NAME), "module", new Object[0], null));
		IResource panels = module.getFolder(ModuleModel.MODULE_DIRECTORY_NAME + "/panel");
		// The module directory passes but its panel subfolder fails, so only the directory itself
		// counts as module.
		assertFalse(tester.test(panels, "module", new Object[0], null));
		assertFalse(tester.test(java, "module", new Object[0], null));
		// With a "plugin" argument naming a plug-in that is not installed, even the module project
		// fails.
		assertFalse(tester.test(module, "module", new Object[] { "plugin" }, "no.such.plugin"));
	}
}
