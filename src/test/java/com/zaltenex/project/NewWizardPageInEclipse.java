/*
 * Exercises NewWizardPage through two wizards opened with EditorProjects.withWizard: the selector
 * wizard's page for name validation, and the New Folder wizard's page for its starting container.
 * The first test types into the page's first two text fields, used as name and container, and
 * collects the error messages in a list that is checked after the wizard closes. The second test
 * selects a panel subfolder in the explorer and initialises the wizard with that selection.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.zaltenex.selector.NewSelectorWizard;
import com.zaltenex.testsupport.EditorProjects;

/**
 * The name-and-container page all the editors' new-file wizards share: which names and containers
 * it accepts, and what it tells otherwise.
 */
class NewWizardPageInEclipse
{
	/**
	 * Makes sure a selector file named Taken exists, so that typing Taken produces the used-name
	 * message; the file is written from an empty EditorSelector and loaded once so the model knows
	 * it.
	 */
	@Test
	void acceptsOnlyAFreeValidNameInAFolderOfTheModuleFolder() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile taken = model.getSelectorModuleFolder().getDirectory().getFile("Taken.iiziSel");
		if (!taken.exists()) {
			taken.create(new ByteArrayInputStream(com.zaltenex.Activator.createInputData(new com.zaltenex.selector.prop.EditorSelector(com.galvedor.prop.Atom.DATA_CONTAINER))), true, null);
			EditorProjects.data(taken);
		}
		List<String> seen = new ArrayList<>();
		EditorProjects.withWizard(NewSelectorWizard::new, wizard -> {
			NewWizardPage page = (NewWizardPage)wizard.getPages()[0];
			List<Text> texts = EditorProjects.texts((Composite)page.getControl());
			Text name = texts.get(0);
			Text container = texts.get(1);
			// The container field's first text is kept to check the reference built from it, for
			// example that folder followed by /Fresh.
			String folder = container.getText();

			assertFalse(page.isPageComplete(), "an empty name");
			assertNull(page.getErrorMessage(), "no error before a name is typed");

			name.setText("Fresh");
			assertTrue(page.isPageComplete(), page.getErrorMessage());
			assertEquals(folder + "/Fresh", page.getReference());
			assertEquals("Fresh.iiziSel", page.getItemNameAndExtension());

			name.setText("bad name!");
			// Messages are collected here and asserted after withWizard returns; for the first one
			// only its "Name " prefix is checked.
			seen.add(page.getErrorMessage());
			assertFalse(page.isPageComplete());

			name.setText("Taken");
			seen.add(page.getErrorMessage());

			// The name goes back to Fresh, so the last two messages come from the container field
			// alone.
			name.setText("Fresh");
			container.setText("");
			seen.add(page.getErrorMessage());
			container.setText("no/such/folder");
			seen.add(page.getErrorMessage());
			assertFalse(page.isPageComplete());
		});
		assertTrue(seen.get(0) != null && seen.get(0).startsWith("Name "), seen.toString());
		assertEquals(List.of("Name is used in selected container", "Container not specified", "Container not found"), seen.subList(1, 4));
	}

	/** The New Folder wizard opens on the folder selected in the explorer: its tree shows and selects it. */
	@Test
	void newFolderWizardOpensOnTheFolderSelectedInTheExplorer() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		// A folder inside the panel directory whose name is screens plus the panel module folder's
		// extension.
		org.eclipse.core.resources.IFolder screens = model.getPanelModuleFolder().getDirectory().getFolder("screens" + model.getPanelModuleFolder().extension);
		if (!screens.exists()) {
			screens.create(true, true, null);
		}
		com.zaltenex.prop.DesignerProp[] folder = new com.zaltenex.prop.DesignerProp[1];
		// The designer prop for the new folder is fetched inside eventually, because it may not be
		// there at once; it is kept in a one-element array because the lambda cannot assign a
		// local variable.
		assertTrue(EditorProjects.eventually(() -> (folder[0] = com.zaltenex.prop.DesignerProp.getInstance(screens)) != null), "no designer for " + screens);
		// The selection is retried until the explorer reports the folder as its first selected
		// element, which is read on the UI thread.
		assertTrue(EditorProjects.eventually(() -> {
			EditorProjects.select(folder[0]);
			return ModuleProjects.onUI(() -> ((IStructuredSelection)EditorProjects.page().getSelection()).getFirstElement() == folder[0]);
		}), "the folder is not selected in the explorer");
		String reference = folder[0].getPropCnr().getReferencePropName();
		EditorProjects.withWizard(() -> {
			NewFolderWizard wizard = new NewFolderWizard();
			// init gets the current explorer selection, and the assertion below expects the
			// container field to show that folder's reference.
			wizard.init(org.eclipse.ui.PlatformUI.getWorkbench(), (IStructuredSelection)EditorProjects.page().getSelection());
			return wizard;
		}, wizard -> {
			NewWizardPage page = (NewWizardPage)wizard.getPages()[0];
			List<Text> texts = EditorProjects.texts((Composite)page.getControl());
			assertEquals(reference, texts.get(1).getText(), "the container");
			texts.get(0).setText("parts");
			assertTrue(page.isPageComplete(), page.getErrorMessage());
			assertEquals(reference + "/parts", page.getReference());
		});
	}
}
