/*
 * Creates a selector through its wizard, opens the written file and checks the outline's sort
 * actions. The wizard is finished with the name "NewSelector", and the case expects
 * "NewSelector.iiziSel" in the model's selector module folder. The Outline view is shown so the
 * editor's outline page builds its viewer, which the case waits for through a private field. The
 * private sort menu items are then fired, and the viewer's comparator is read back. Editors are
 * closed after each case so none carries over.
 */
package com.zaltenex.selector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.swt.IzMenuItem;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;

/**
 * The wizard (NewSelectorWizard) writes a file that opens in the SelectorEditor, whose outline
 * sorts in the order chosen from its View menu.
 */
class SelectorEditorInEclipse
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
		// True means the wizard finished with that name.
		assertTrue(EditorProjects.finish(NewSelectorWizard::new, "NewSelector"));
		IFile file = model.getSelectorModuleFolder().getDirectory().getFile("NewSelector.iiziSel");
		assertTrue(file.exists(), file + " not created");
		SelectorEditor editor = assertInstanceOf(SelectorEditor.class, EditorProjects.open(file));
		EditorProjects.ui(() -> {
			try {
				EditorProjects.page().showView(IPageLayout.ID_OUTLINE);
			} catch (org.eclipse.ui.PartInitException e) {
				// Wrapped unchecked because the UI lambda cannot throw the checked
				// PartInitException.
				throw new IllegalStateException(e);
			}
		});
		Object outline = ModuleProjectFixture.ui(() -> editor.getAdapter(IContentOutlinePage.class));
		// The viewer is built only once the outline page is shown, so the case polls its private
		// field for up to 10 seconds.
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.field0(outline, "viewer", StructuredViewer.class) != null, 10_000), "no outline shown");
		// The comparator is taken once and read after both clicks, so the menu items must change
		// this same comparator in place.
		ViewerComparator comparator = (ViewerComparator)ModuleProjectFixture.ui(() -> ModuleProjectFixture.field0(outline, "viewer", StructuredViewer.class).getComparator());
		ModuleProjectFixture.run(() -> ModuleProjectFixture.field0(outline, "sortAscendingItem", IzMenuItem.class).fireSelectionEvent(new Event()));
		assertTrue(comparator.getReverseSortOrdering(), "the outline's comparator did not take \"Sort alphabetically ascending\"");
		ModuleProjectFixture.run(() -> ModuleProjectFixture.field0(outline, "sortDescendingItem", IzMenuItem.class).fireSelectionEvent(new Event()));
		assertFalse(comparator.getReverseSortOrdering(), "the outline's comparator did not take \"Sort alphabetically descending\"");
		// Hidden so the Outline view does not stay open for later cases.
		EditorProjects.ui(() -> EditorProjects.page().hideView(EditorProjects.page().findView(IPageLayout.ID_OUTLINE)));
	}
}
