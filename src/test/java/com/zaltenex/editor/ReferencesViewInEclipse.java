/*
 * Drives the References view in a running workbench. It opens the view by id, then fills a module
 * project with a text table, a VirtualSpace, a selector, a panel using the first two, a folder
 * whose settings use the selector, and a Java class the VirtualSpace names. It then queries the
 * view for each of these and reads its tree labels. Workbench calls go through ModuleProjects.onUI
 * or EditorProjects.ui, and results are polled with EditorProjects.eventually rather than expected
 * at once. The labels and tips helpers walk SWT widget trees recursively.
 */
package com.zaltenex.editor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VirtualSpace;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.selector.NewSelectorWizard;
import com.zaltenex.selector.prop.EditorSelectorReference;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.vs.NewVirtualSpaceWizard;

/** The References view opens under its id and lists what refers to a file. */
class ReferencesViewInEclipse
{
	@Test
	void referencesViewOpens() throws Exception
	{
		ModuleProjects.start();
		// showView runs on the UI thread through onUI, which hands back the opened part.
		IViewPart view = ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(ReferencesView.ID));
		assertTrue(view instanceof ReferencesView, String.valueOf(view));
	}

	/**
	 * A panel that uses a text table and a VirtualSpace, and a panel folder whose settings use a selector:
	 * the References view of each file lists them. The VirtualSpace names a Java class: the view lists the
	 * class for the VirtualSpace only, and the VirtualSpace for the class.
	 */
	@Test
	void referencesViewListsWhatUsesATextTableAVirtualSpaceAndASelector() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFolder module = model.getBaseModuleFolder();
		String project = model.getProject().getName();
		IFile text = module.getFile("text/RefTable.iiziText"), vs = module.getFile("vs/RefSpace.iiziVS"), selector = module.getFile("selector/RefSelector.iiziSel");
		// Only the text table is checked, because the three files are created together; a rerun in
		// the same workspace reuses all of them.
		if (!text.exists()) {
			assertTrue(EditorProjects.finish(NewTextTableWizard::new, "RefTable"));
			assertTrue(EditorProjects.finish(NewVirtualSpaceWizard::new, "RefSpace"));
			assertTrue(EditorProjects.finish(NewSelectorWizard::new, "RefSelector"));
		}
		// The RefUser panel is given the new text table as its default and the new VirtualSpace,
		// which makes it the user of both.
		EUIPanel panel = (EUIPanel)EditorProjects.data(EditorProjects.panel(model, "RefUser"));
		panel.setDefaultTextTable(project + ":/text/RefTable");
		panel.assignVirtualSpace((VirtualSpace)EditorProjects.data(vs), null);
		IFolder folder = module.getFolder("panel/RefFolder");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		EditorFolderSettingsProp settings = new EditorFolderSettingsProp(Atom.SETTINGS);
		settings.addProp2(new EditorSelectorReference(Atom.SELECTOR, project + ":/selector/RefSelector"));
		// A null result from createFile is taken as success; it writes the folder's .iiziFolder
		// settings holding the selector reference.
		assertNull(CreateResourcesFromProperties.createFile(null, "Folder settings", folder, settings, ".iiziFolder", true));
		// Waits until the folder's designer object exists and carries the settings prop, so the
		// selector reference is present before references are resolved.
		assertTrue(EditorProjects.eventually(() -> DesignerProp.getInstance(folder) != null && DesignerProp.getInstance(folder).getPropCnr().getProp(Atom.SETTINGS) != null), "no settings");
		model.getRootContainer().resolveReferences(true);
		IFolder shop = model.getProject().getFolder("src/shop");
		if (!shop.exists()) {
			shop.create(true, true, null);
		}
		VirtualSpace space = (VirtualSpace)EditorProjects.data(vs);
		IFile shopSpace = shop.getFile("ShopSpace.java");
		if (!shopSpace.exists()) {
			// The class is annotated with the VirtualSpace's reference name, tying it to RefSpace
			// from the Java side.
			shopSpace.create(new java.io.ByteArrayInputStream(("package shop;\n\nimport com.galvedor.api.vs.VS;\n\n@VS(ref = \"" + space.getReferencePropName()
					+ "\")\npublic class ShopSpace\n{\n}\n").getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, null);
		}
		// The class reference prop is added to the VirtualSpace only when it has no parent, so
		// reruns do not add it twice; its value is set on the UI thread.
		var classRef = ((com.zaltenex.vs.prop.EditorVirtualSpace)space).getClassReference(null, true);
		EditorProjects.ui(() -> {
			if (classRef.getParent() == null) {
				space.addProp2(classRef);
			}
			classRef.setPropValue("shop.ShopSpace");
		});
		assertTrue(EditorProjects.eventually(() -> classRef.getType() != null), "shop.ShopSpace not resolved");

		ReferencesView view = (ReferencesView)ModuleProjects.onUI(() -> EditorProjects.page().showView(ReferencesView.ID));
		// Each row pairs the queried element with the label prefix expected in the view; the Java
		// class is queried as its JDT element.
		for (Object[] used : new Object[][] { { text, "RefUser" }, { vs, "RefUser" }, { selector, "RefFolder" }, { org.eclipse.jdt.core.JavaCore.create(shopSpace), "RefSpace" } }) {
			// Files are queried through their designer prop, while the JDT element is passed as it
			// is.
			Object queried = used[0] instanceof IFile f ? EditorProjects.designer(f) : used[0];
			ModuleProjects.onUI(() -> {
				view.findReferences(new StructuredSelection(queried));
				return null;
			});
			List<String> listed = new ArrayList<>();
			// Reads the private viewer field by reflection, expands it fully and flattens its
			// labels, polling until one starts with the expected user; listed is cleared on each
			// try, so it holds only the last reading.
			assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> {
				listed.clear();
				java.lang.reflect.Field field = ReferencesView.class.getDeclaredField("viewer");
				field.setAccessible(true);
				TreeViewer viewer = (TreeViewer)field.get(view);
				if (viewer != null) {
					viewer.expandAll();
					labels(viewer.getTree().getItems(), listed);
				}
				return listed.stream().anyMatch(l -> l.startsWith((String)used[1]));
			})), used[0] + " is used by " + used[1] + "; listed " + listed);
			// ShopSpace.java must be listed exactly when the VirtualSpace is queried, and in no
			// other row.
			assertTrue(listed.contains("ShopSpace.java") == (used[0] == vs), used[0] + " lists " + listed);
		}
	}

	/** The explorer's toolbar offers "Link with References". */
	@Test
	void explorerOffersLinkWithReferences() throws Exception
	{
		EditorProjects.model();
		List<String> tips = ModuleProjects.onUI(() -> {
			var navigator = (CommonNavigatorEx)EditorProjects.page().showView(CommonNavigatorEx.ID);
			List<String> found = new ArrayList<>();
			// The search starts from the viewer control's parent, so toolbars beside the tree are
			// searched as well.
			tips(navigator.getCommonViewer().getControl().getParent(), found);
			return found;
		});
		assertTrue(tips.contains("Link with References"), tips.toString());
	}

	/**
	 * Collects the tooltip of every ToolBar item under the control, descending through composites;
	 * other controls add nothing.
	 */
	private static void tips(Control control, List<String> tips)
	{
		if (control instanceof ToolBar bar) {
			for (ToolItem item : bar.getItems()) {
				tips.add(item.getToolTipText());
			}
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				tips(child, tips);
			}
		}
	}

	/** The texts of the items of the view's tree. */
	private static void labels(org.eclipse.swt.widgets.TreeItem[] items, List<String> labels)
	{
		// Depth-first: each item's text is added before its children's.
		for (org.eclipse.swt.widgets.TreeItem item : items) {
			labels.add(item.getText());
			labels(item.getItems(), labels);
		}
	}
}
