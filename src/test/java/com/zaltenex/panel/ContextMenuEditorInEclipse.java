package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.StructureTrees;

/** The wizard (NewContextMenuWizard) writes a file that opens in the ContextMenuEditor. */
class ContextMenuEditorInEclipse
{
	@AfterEach
	void close()
	{
		// Editors are closed after each test so the next one opens its file afresh instead of
		// finding it already open.
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewContextMenuWizard::new, "NewContextMenu"));
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("NewContextMenu.iiziPanel");
		assertTrue(file.exists(), file + " not created");
		ContextMenuEditor editor = assertInstanceOf(ContextMenuEditor.class, EditorProjects.open(file));
		// the structure tree shows the menu, and its selection fills the property sheet
		PropCnr menu = EditorProjects.data(file);
		// The structure tree's selection must be the very menu object the file's data holds, not
		// an equal copy.
		assertSame(menu, StructureTrees.select(editor, StructureTrees.shown(editor, "treeViewer"), ((IPropDesigner)menu).getDesigner())[0]);
	}

	/**
	 * Entries of every kind added with the toolbar to the context menu, and an item added to a sub menu, get
	 * the layout data of their container's layout; the saved file holds the same, read back and in the
	 * reopened editor, which verifies; the IIZI Console shows no SEVERE meanwhile.
	 */
	@Test
	void addedEntriesGetTheirContainersLayoutData() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = model.getPanelModuleFolder().getDirectory().getFile("LayoutMenu.iiziPanel");
		if (file.exists()) {
			// A file left by an earlier run is deleted first so the wizard creates it again.
			file.delete(true, null);
		}
		assertTrue(EditorProjects.finish(NewContextMenuWizard::new, "LayoutMenu"));
		// The console is checked only between this marker and the end marker, so SEVERE lines from
		// earlier tests do not count.
		String start = log("start");
		ContextMenuEditor editor = (ContextMenuEditor)EditorProjects.open(file);
		PropCnr menu = EditorProjects.data(file);
		StructuredViewer tree = StructureTrees.shown(editor, "treeViewer");
		for (String action : List.of("addMenuItemAction", "addCheckedItemAction", "addRadioItemAction", "addSeparatorAction", "addMenuAction")) {
			add(editor, tree, menu, action);
		}
		// The first EUIMenu is the sub menu added by addMenuAction just above.
		add(editor, tree, menu.getAllProps(EUIMenu.class)[0], "addMenuItemAction");
		// Five entries of the context menu take its EContextMenuData; the one item in the sub menu
		// comes last and takes EMenuData.
		List<String> expected = List.of("EContextMenuData", "EContextMenuData", "EContextMenuData", "EContextMenuData", "EContextMenuData", "EMenuData");
		assertEquals(expected, layouts(menu));
		EditorProjects.ui(() -> editor.doSave(null));
		// Closing first makes the next check read the saved file rather than the editor's data.
		EditorProjects.closeEditors();
		assertEquals(expected, layouts(Activator.loadPropertiesFile(file)));
		EditorProjects.open(file);
		PropCnr reopened = EditorProjects.data(file);
		assertEquals(expected, layouts(reopened));
		EditorProjects.ui(() -> PropHelper.doVerify(reopened));
		String end = log("end");
		String console = console();
		// Both markers are known to be in the console, because log waited for each, and start is
		// logged before end.
		String during = console.substring(console.indexOf(start), console.indexOf(end));
		assertFalse(during.contains(" SEVERE "), during);
	}

	/** Selects the element's designer in the structure tree and runs the editor's toolbar action of that field. */
	private static void add(ContextMenuEditor editor, StructuredViewer tree, PropCnr into, String action) throws Exception
	{
		// The action adds into whatever the structure tree has selected, so the container is
		// selected first.
		StructureTrees.select(editor, tree, ((IPropDesigner)into).getDesigner());
		ModuleProjectFixture.run(ModuleProjectFixture.field(editor, action, PartAction.class)::run);
	}

	/** The class names of the layout data of the menu's entries, sub menus' entries after their menu's. */
	private static List<String> layouts(PropCnr menu)
	{
		// Entries without layout data still count, as "none", so a missing layout shows as a
		// mismatch rather than a shorter list.
		return Arrays.stream(menu.getAllProps(UIComp.class)).map(c -> c.getLayout() == null ? "none" : c.getLayout().getClass().getSimpleName()).toList();
	}

	/** Logs a marker line and waits until the IIZI Console shows it; returns the line. */
	private static String log(String name) throws InterruptedException
	{
		// System.nanoTime makes each marker unique, so a line left from an earlier run cannot
		// satisfy the wait.
		String marker = "ContextMenuEditorInEclipse " + name + " " + System.nanoTime();
		ILog.INFO(ContextMenuEditorInEclipse.class, marker);
		// The console is filled asynchronously, so the wait polls until the marker appears.
		assertTrue(EditorProjects.eventually(() -> console().contains(marker)), "the IIZI Console does not show " + marker);
		return marker;
	}

	private static String console()
	{
		// Without a text console named "IIZI Console" this returns "", and log's wait then fails.
		return ModuleProjectFixture.ui(() -> Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c.getName().equals("IIZI Console") && c instanceof TextConsole).findFirst()
				.map(c -> ((TextConsole)c).getDocument().get()).orElse(""));
	}
}
