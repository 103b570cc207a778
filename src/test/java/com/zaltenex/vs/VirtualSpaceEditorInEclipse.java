package com.zaltenex.vs;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.Value;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/** Job 15: the VirtualSpace wizard writes a file that opens in the VirtualSpace editor, where the VS component wizard adds fields. */
class VirtualSpaceEditorInEclipse
{
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewVirtualSpaceWizard::new, "NewVirtualSpace"));
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("NewVirtualSpace.iiziVS");
		assertTrue(file.exists(), file + " not created");
		assertInstanceOf(VirtualSpaceEditor.class, EditorProjects.open(file));
	}

	@Test
	void componentWizardAddsFieldsWithUniqueNames() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("Fields.iiziVS");
		if (!file.exists()) {
			assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "Fields"));
		}
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(file);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(file);
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor), "customerName"));
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor), "customerName"));
		EditorVSField[] fields = vs.getProps(EditorVSField.class);
		assertTrue(fields.length == 2, java.util.Arrays.toString(fields));
		assertNotEquals(fields[0].getPropName(), fields[1].getPropName());
		assertTrue(fields[0].getPropName().equals("customerName") || fields[1].getPropName().equals("customerName"));
		com.zaltenex.prop.FilePropSaveable saveable = ((com.zaltenex.prop.FilePropCnr)vs.getParent()).getSaveable();
		// saved through the file's saveable, as the editor's save does
		EditorProjects.ui(() -> {
			try {
				saveable.doSave(null);
			} catch (org.eclipse.core.runtime.CoreException e) {
				throw new IllegalStateException(e);
			}
		});
		String saved = new String(file.getContents(true).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(saved.contains("\"customerName\""), saved);
	}
}
