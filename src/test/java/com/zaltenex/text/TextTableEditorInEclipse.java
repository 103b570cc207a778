/*
 * Drives the text-table editor inside a running Eclipse workbench. Each test gets a table file,
 * opens it in its editor, and checks the editor's rows, dirty state, undo history or console
 * output against the table model taken from that file. Before asserting that an editor is clean, a
 * test makes the file container's saveable recompute its dirty state.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;
import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.text.prop.EditorTextTable;

/** The wizard (NewTextTableWizard) writes a file that opens in the TextTableEditor. */
class TextTableEditorInEclipse
{
	/**
	 * Closing every editor after each test keeps one test's open table from carrying into the
	 * next.
	 */
	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	@Test
	void wizardCreatesAFileThatOpensInItsEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		// The name given to the wizard comes back as the file's base name, so NewTexts is expected
		// as NewTexts.iiziText in the module's text-table folder.
		assertTrue(EditorProjects.finish(NewTextTableWizard::new, "NewTexts"));
		IFile file = model.getTextTableModuleFolder().getDirectory().getFile("NewTexts.iiziText");
		assertTrue(file.exists(), file + " not created");
		TextTableEditor editor = TextTables.open(file);
		// the dirty state as the file's delayed check computes it
		com.zaltenex.prop.FilePropCnr fileCnr = (com.zaltenex.prop.FilePropCnr)TextTables.table(file).getParent();
		// The saveable and the editor are both touched through the UI helpers, and isDirty is read
		// the same way on the next line.
		EditorProjects.ui(() -> fileCnr.getSaveable().onDirtyChanged());
		assertFalse(com.zaltenex.testsupport.ModuleProjectFixture.ui(editor::isDirty), "the table opens unchanged");
	}

	/**
	 * The file of an open table rewritten outside the editor (IFile.setContents) shows its entries in the
	 * editor, which stays clean with nothing to undo; an entry added in the editor then makes it dirty.
	 */
	@Test
	void fileChangedOutsideTheOpenEditorShowsTheNewEntriesAndStaysClean() throws Exception
	{
		IFile file = TextTables.create("Outside");
		TextTableEditor editor = TextTables.open(file);
		EditorTextTable table = TextTables.table(file);
		// The table's parent is the file's property container, which owns the saveable used
		// further down.
		FilePropCnr fileCnr = (FilePropCnr)table.getParent();
		// the same table with two entries, as another tool writes it
		byte[] outside = ModuleProjectFixture.ui(() -> {
			// A clone is changed rather than the live table, so the two entries can reach the open
			// table only through the file rewrite below.
			PropCnr copy = table.clone();
			copy.addProp2(new KStringProp(Atom.get("greeting"), KString.newPlainKString("Hello")));
			copy.addProp2(new KStringProp(Atom.get("farewell"), KString.newPlainKString("Goodbye")));
			return Activator.createInputData(copy);
		});
		// With force true and keepHistory false the workspace file is replaced. The model is
		// checked right after, so its update is expected at once, while the editor's rows are
		// awaited.
		file.setContents(new ByteArrayInputStream(outside), true, false, null);
		assertEquals("Hello", table.getTextProp("greeting").getKString().getRawString(), "the outside change in the table");
		// The editor's SWT table is read from its private field. Two rows for the two written
		// entries means the newly created table is expected to start with none.
		org.eclipse.swt.widgets.Table rows = ModuleProjectFixture.field(editor, "table", org.eclipse.swt.widgets.Table.class);
		assertTrue(EditorProjects.eventually(() -> ModuleProjectFixture.ui(rows::getItemCount) == 2), "the editor's rows");
		EditorProjects.ui(() -> fileCnr.getSaveable().onDirtyChanged());
		assertFalse(ModuleProjectFixture.ui(editor::isDirty), "dirty after the file changed outside the editor");
		// The outside change must not be recorded as an undoable edit in the editor's undo
		// context.
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		assertFalse(ModuleProjectFixture.ui(() -> history.canUndo(editor.getUndoContext())), "undo after the file changed outside the editor");

		// Firing the editor's add action gives three entries: the two from the file plus the new
		// one.
		TextTables.run(editor, "addPlainTextAction");
		assertEquals(3, table.getProps(KStringProp.class).length);
		assertTrue(EditorProjects.eventually(() -> ModuleProjectFixture.ui(editor::isDirty)), "not dirty after an entry was added");
	}

	/** An ID typed into the table's ID cell renames the entry, and no failure is logged for it. */
	@Test
	void anIdEditedInTheTableRenamesTheEntryWithoutAFailure() throws Exception
	{
		org.eclipse.jface.preference.IPreferenceStore prefs = Activator.getInstance().getPreferenceStore();
		// The preference is switched on before the editor opens and put back to its default in
		// finally, whatever the outcome, so later tests see the default.
		prefs.setValue("texttable.editable.table", true);
		try {
			IFile file = TextTables.create("CellIds");
			TextTableEditor editor = TextTables.open(file);
			EditorTextTable table = TextTables.table(file);
			TextTables.run(editor, "addPlainTextAction");
			KStringProp prop = table.getProps(KStringProp.class)[0];
			org.eclipse.jface.viewers.ColumnViewer viewer = ModuleProjectFixture.field(editor, "viewer", org.eclipse.jface.viewers.ColumnViewer.class);
			EditorProjects.ui(() -> {
				// editElement opens the cell editor on column 0. The visible Text child of the SWT
				// table is that editor, and DefaultSelection, which Enter sends, applies the typed
				// ID.
				viewer.editElement(prop, 0);
				for (org.eclipse.swt.widgets.Control c : ((org.eclipse.swt.widgets.Table)viewer.getControl()).getChildren()) {
					if (c instanceof org.eclipse.swt.widgets.Text text && text.isVisible()) {
						text.setText("RenamedInCell");
						text.notifyListeners(org.eclipse.swt.SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
					}
				}
			});
			assertTrue(EditorProjects.eventually(() -> table.getTextProp("RenamedInCell") != null), "the entry renamed in the cell");
			// Here eventually must come back false, meaning the rename failure message never shows
			// up while it waits; the console text goes into the failure message.
			assertFalse(EditorProjects.eventually(() -> EditorProjects.consoleText().contains("Failed renaming text ID: null")),
					"a failure logged for a valid rename: " + EditorProjects.consoleText());
		} finally {
			prefs.setToDefault("texttable.editable.table");
		}
	}
}
