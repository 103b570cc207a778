package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.PropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.StructureTrees;

/** Job 14: the wizard (NewContextMenuWizard) writes a file that opens in the ContextMenuEditor. */
class ContextMenuEditorInEclipse
{
	@AfterEach
	void close()
	{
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
		assertSame(menu, StructureTrees.select(editor, StructureTrees.shown(editor, "treeViewer"), ((IPropDesigner)menu).getDesigner())[0]);
	}
}
