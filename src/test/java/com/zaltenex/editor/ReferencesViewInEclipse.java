package com.zaltenex.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.testsupport.EditorProjects;

/** Job 10: the References view opens under its id and lists what refers to a file. */
class ReferencesViewInEclipse
{
	@Test
	void referencesViewOpens() throws Exception
	{
		ModuleProjects.start();
		IViewPart view = ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(ReferencesView.ID));
		assertTrue(view instanceof ReferencesView, String.valueOf(view));
	}

	/**
	 * In a quick-start project, the References view lists the panel that uses the text table and the
	 * VirtualSpace, and the panel folder whose settings use the selector.
	 */
	@Test
	void referencesViewListsWhatUsesATextTableAVirtualSpaceAndASelector() throws Exception
	{
		EditorProjects.licensed();
		String name = "ReferencesQuick";
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			assertTrue(EditorProjects.finishThroughPages(NewModuleProjectWizardStartup::new, wizard -> {
				EditorProjects.texts((Composite)wizard.getPages()[0].getControl()).get(0).setText(name);
				EditorProjects.texts((Composite)wizard.getPages()[1].getControl()).get(1).setText("en");
			}));
		}
		ModuleProjects.waitFor(() -> ProjectManager.getInstance().getModuleModel(project) != null
				&& ProjectManager.getInstance().getModuleModel(project).hasCompletedLoading(), "the module model of " + name);
		IFolder module = project.getFolder(ModuleModel.MODULE_DIRECTORY_NAME);
		ReferencesView view = (ReferencesView)ModuleProjects.onUI(() -> EditorProjects.page().showView(ReferencesView.ID));
		for (String[] file : new String[][] { { "text/i18n-en.iiziText", "MainDesktop" }, { "vs/" + name + ".iiziVS", "MainDesktop" },
				{ "selector/desktop.iiziSel", "desktop" } }) {
			var designer = EditorProjects.designer(module.getFile(file[0]));
			ModuleProjects.onUI(() -> {
				view.findReferences(new StructuredSelection(designer));
				return null;
			});
			List<String> listed = new ArrayList<>();
			assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> {
				listed.clear();
				java.lang.reflect.Field field = ReferencesView.class.getDeclaredField("viewer");
				field.setAccessible(true);
				TreeViewer viewer = (TreeViewer)field.get(view);
				if (viewer != null && !viewer.getControl().isDisposed()) {
					viewer.expandAll();
					labels(viewer.getTree().getItems(), listed);
				}
				return listed.stream().anyMatch(l -> l.startsWith(file[1]));
			})), file[0] + " is used by " + file[1] + "; listed " + listed);
		}
	}

	private static void labels(TreeItem[] items, List<String> labels)
	{
		for (TreeItem item : items) {
			labels.add(item.getText());
			labels(item.getItems(), labels);
		}
	}
}
