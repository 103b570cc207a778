/*
 * Drives ExternalizeTextsDialog end to end in a running workbench. The test makes a panel with
 * NewPanelWizard and a text table with TextTables.create, then closes their editors. On the UI
 * thread it adds a label with literal text, and it opens the dialog with that label's designer as
 * the selection. open() blocks in the dialog's own event loop, so TextTables.inShell is armed
 * first and presses OK from inside that loop; any failure it records is rethrown after open
 * returns. The assertions then check the table model, the label's text and the table file on disk.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;
import com.zaltenex.panel.NewPanelWizard;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.text.prop.EditorTextTable;

/** ExternalizeTextsDialog moves the text of a panel's label into a text table entry and refers to it. */
class ExternalizeTextsDialogInEclipse
{
	/**
	 * Runs after each test, so that no editor opened by one test is still open when the next one
	 * starts.
	 */
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void okMovesTheLabelTextIntoTheTable() throws Exception
	{
		com.zaltenex.project.ModuleModel model = EditorProjects.model();
		assertTrue(EditorProjects.finish(NewPanelWizard::new, "TextsPanel"));
		IFile panelFile = model.getPanelModuleFolder().getDirectory().getFile("TextsPanel.iiziPanel");
		PropCnr panel = EditorProjects.data(panelFile);
		IFile tableFile = TextTables.create("PanelTexts");
		EditorTextTable table = TextTables.table(tableFile);
		// With the editors closed, the dialog itself has to write the new entry into the table
		// file; the last assertion reads that file.
		EditorProjects.closeEditors();
		// The label is built and added to the panel on the UI thread, and ModuleProjectFixture.ui
		// hands it back to this thread.
		EUILabel label = ModuleProjectFixture.ui(() -> {
			EUILabel l = new EUILabel(Atom.get("welcome"));
			l.setText("Welcome to the shop");
			panel.addProp2(l);
			return l;
		});
		List<DesignerProp> selection = List.of(label.getDesigner());
		// A plain literal text is offered for externalizing before OK; after OK the same call must
		// return false.
		assertTrue(ExternalizeTextsDialog.canExternalizeTexts(selection));

		// This is armed before the dialog opens, because open() below does not return until the
		// dialog closes; the callback runs from the UI thread's timer inside that loop.
		var failure = TextTables.inShell("Externalize texts", dialog -> {
			assertTrue(TextTables.press(dialog, "OK"), "OK is enabled: the label's text is checked");
			assertTrue(dialog.isDisposed(), "OK closes the dialog");
		});
		EditorProjects.ui(() -> {
			Shell shell = Activator.getSomeShell();
			new ExternalizeTextsDialog(shell, table, selection, new PropUndoRedoAdapter(shell, WorkspaceUndoUtil.getWorkspaceUndoContext())).open();
		});
		// The reference starts as a "no shell showed" error and is cleared only when the shell was
		// found, so a dialog that never appeared also fails here.
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}

		KStringProp[] entries = table.getProps(KStringProp.class);
		assertEquals(1, entries.length);
		assertEquals("Welcome to the shop", entries[0].getKString().getRawString());
		String reference = table.getReferencePropName() + "/" + entries[0].getPropName();
		assertEquals("{tt=\"" + reference + "\"}", label.getKStringText().getRawString(), "the label refers to the entry");
		assertFalse(ExternalizeTextsDialog.canExternalizeTexts(selection), "a text that refers to a table is not offered again");
		// Reads the workspace file rather than the model, to show that the entry was saved.
		String saved = new String(tableFile.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(saved.contains("Welcome to the shop"), "the new entry is in the file of the table no editor has open: " + saved);
	}
}
