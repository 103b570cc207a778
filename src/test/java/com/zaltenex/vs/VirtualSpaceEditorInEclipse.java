/*
 * Runs the VirtualSpace editor, its wizards and its preference page inside a live Eclipse
 * workbench. Tests create .iiziVS files through the VirtualSpace wizard and open them. They add
 * fields, actions, tables and columns through component wizards or toolbar items. They then check
 * the model, the saved file text, the dirty state, undo, the restored layout and the stored
 * preferences. Several tests delete and recreate their file first and call licensed so the editor
 * leaves its postponed state. Slow updates are awaited with eventually, and editors are closed
 * after each test.
 */
package com.zaltenex.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.Value;
import com.galvedor.swt.IzMenuItem;
import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.handler.UserAnswers;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleProjects;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.testsupport.StructureTrees;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * The VirtualSpace wizard writes a file that opens in the VirtualSpace editor, where the VS component
 * wizard adds fields that the editor saves; the VirtualSpace preference page.
 */
class VirtualSpaceEditorInEclipse
{
	/**
	 * Closing every editor after each test means no test finds another's editor still open.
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
		// The wizard name becomes the file's base name, NewVirtualSpace giving
		// NewVirtualSpace.iiziVS.
		assertTrue(EditorProjects.finish(NewVirtualSpaceWizard::new, "NewVirtualSpace"));
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("NewVirtualSpace.iiziVS");
		assertTrue(file.exists(), file + " not created");
		// open returns the editor part the workbench picked for the file, so the type check
		// confirms the file opens in the VirtualSpace editor.
		assertInstanceOf(VirtualSpaceEditor.class, EditorProjects.open(file));
	}

	@Test
	void componentWizardAddsFieldsWithUniqueNames() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("Fields.iiziVS");
		// The file is created only when absent, so repeated runs in one workspace reuse it.
		if (!file.exists()) {
			assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "Fields"));
		}
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(file);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(file);
		// The same name is given twice and both finishes must succeed. The checks below then
		// expect two fields with different names, one of them customerName, so the clash is
		// resolved rather than refused.
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor), "customerName"));
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor), "customerName"));
		EditorVSField[] fields = vs.getProps(EditorVSField.class);
		assertTrue(fields.length == 2, java.util.Arrays.toString(fields));
		assertNotEquals(fields[0].getPropName(), fields[1].getPropName());
		assertTrue(fields[0].getPropName().equals("customerName") || fields[1].getPropName().equals("customerName"));
		// The saveable belongs to the VirtualSpace's parent, the file's property container.
		com.zaltenex.prop.FilePropSaveable saveable = ((com.zaltenex.prop.FilePropCnr)vs.getParent()).getSaveable();
		// saved through the file's saveable, as the editor's save does
		EditorProjects.ui(() -> {
			try {
				// doSave declares CoreException, which the UI lambda cannot throw, so it is
				// rethrown unchecked.
				saveable.doSave(null);
			} catch (org.eclipse.core.runtime.CoreException e) {
				throw new IllegalStateException(e);
			}
		});
		// The saved bytes are read as UTF-8 and searched for the field name in quotes.
		String saved = new String(file.getContents(true).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(saved.contains("\"customerName\""), saved);
	}

	/**
	 * The editor's structure tree shows the VirtualSpace and its selection fills the property sheet; the
	 * field and action wizards' parent trees show it selected, so their dialogs finish, and the action
	 * wizard refuses a name already used there; a field made with "Allow null" checked allows null.
	 */
	@Test
	void componentWizardsFinishUnderTheParentSelectedInTheirTrees() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("Parents.iiziVS");
		if (file.exists()) {
			// Deleting the file first gives the wizard a fresh file, so city and refresh are the
			// first field and first action checked at index 0 below.
			file.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "Parents"));
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(file);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(file);
		// Selecting the designer returns the selected elements, and the first must be the
		// VirtualSpace itself, the parent the wizards' trees are expected to show.
		assertSame(vs, StructureTrees.select(editor, StructureTrees.shown(editor, "viewer"), vs.getDesigner())[0]);
		// The callback types the name into the first Text of the wizard's first page before
		// finishing; the message is reported if finishing fails.
		assertTrue(EditorProjects.finishThroughPages(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, false, true, editor),
				w -> EditorProjects.texts((Composite)w.getPages()[0].getControl()).get(0).setText("city")), "the field wizard did not finish");
		assertTrue(EditorProjects.finishThroughPages(() -> NewVSComponentWizard.newVSActionWizard(vs, editor),
				w -> EditorProjects.texts((Composite)w.getPages()[0].getControl()).get(0).setText("refresh")), "the action wizard did not finish");
		assertEquals("city", vs.getProps(EditorVSField.class)[0].getPropName());
		assertEquals("refresh", vs.getProps(EditorVSAction.class)[0].getPropName());
		// the action name already used under the VirtualSpace, the parent selected when the page opens
		EditorProjects.withWizard(() -> NewVSComponentWizard.newVSActionWizard(vs, editor), w -> {
			EditorProjects.texts((Composite)w.getPages()[0].getControl()).get(0).setText("refresh");
			assertFalse(w.getPages()[0].isPageComplete(), "a second action named refresh passes validation");
		});
		// null left to the user: the page shows "Allow null" checked, and the field it makes allows null
		assertTrue(EditorProjects.finishThroughPages(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.String, false, null, true, editor), w -> {
			assertTrue(ModuleProjectFixture.field0(w.getPages()[0], "nullButton", Button.class).getSelection(), "Allow null shown checked");
			EditorProjects.texts((Composite)w.getPages()[0].getControl()).get(0).setText("nickname");
		}), "the field wizard did not finish");
		// The field is looked up by name because city is also present. orElseThrow fails the test
		// if no nickname field was made.
		EditorVSField nickname = Arrays.stream(vs.getProps(EditorVSField.class)).filter(f -> f.getPropName().equals("nickname")).findFirst().orElseThrow();
		assertTrue(nickname.isNullAllowed(), "the field made with Allow null checked allows null");
	}

	/**
	 * A table column added from the toolbar takes a typed type name that begins another one (LocalDate,
	 * LocalDateTime); the editor reopened restores the column widths and the locale that it saved into the
	 * VirtualSpace on closing.
	 */
	@Test
	void typedTypeNameIsTakenAndTheReopenedEditorRestoresItsLayout() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("Reopened.iiziVS");
		if (file.exists()) {
			file.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "Reopened"));
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(file);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(file);
		// The editor's structure tree, taken from its viewer field, serves both for selection and
		// later for the column widths.
		TreeViewer viewer = (TreeViewer)StructureTrees.shown(editor, "viewer");
		assertSame(vs, StructureTrees.select(editor, viewer, vs.getDesigner())[0]);
		// Each toolbar add follows the selection of its intended parent in the tree: the
		// VirtualSpace before the table, the table before the column. Each add is awaited because
		// the model changes after the event fires.
		ModuleProjectFixture.run(() -> ModuleProjectFixture.field0(editor, "addTableItem", IzMenuItem.class).fireSelectionEvent(new Event()));
		assertTrue(EditorProjects.eventually(() -> vs.getProps(EditorVSTable.class).length == 1), "no table added");
		EditorVSTable table = vs.getProps(EditorVSTable.class)[0];
		assertSame(table, StructureTrees.select(editor, viewer, table.getDesigner())[0]);
		ModuleProjectFixture.run(() -> ModuleProjectFixture.field0(editor, "addColumnItem", IzMenuItem.class).fireSelectionEvent(new Event()));
		assertTrue(EditorProjects.eventually(() -> table.getColumnHeaders().length == 1), "no column added");
		EditorVSColumnHeader column = table.getColumnHeaders()[0];
		// Expanding every node shows the new column under its table so it can be selected.
		ModuleProjectFixture.run(viewer::expandAll);
		assertSame(column, StructureTrees.select(editor, viewer, column.getDesigner())[0]);
		// The property-sheet editor whose info names the type property gets LocalDate in its Text.
		// LocalDate is the start of LocalDateTime, so the check proves the exact typed name is
		// taken over the longer one.
		ModuleProjectFixture.run(() -> ModuleProjectFixture.field0(StructureTrees.find(editor.propertyEditor, e -> ModuleProjectFixture.field0(e, "info", PropertyEditorInfo.class).propertyName.equals("type")).control, "text", Text.class).setText("LocalDate"));
		assertEquals(Value.Type.LocalDate, column.getValueType(), "the typed type name");

		Tree tree = (Tree)viewer.getControl();
		Locale before = editor.getLocale();
		ModuleProjectFixture.run(() -> {
			// Column 4, named Description in the failure message below, is widened to 900, and the
			// locale is set to Germany; closing is expected to save both into the VirtualSpace.
			tree.getColumn(4).setWidth(900);
			editor.setLocale(Locale.GERMANY, false);
		});
		EditorProjects.closeEditors();
		// the default that an editor without a saved locale takes
		editor.setLocale(Locale.FRANCE, false);
		try {
			VirtualSpaceEditor reopened = (VirtualSpaceEditor)EditorProjects.open(file);
			Tree reopenedTree = (Tree)StructureTrees.shown(reopened, "viewer").getControl();
			assertEquals(Locale.GERMANY, reopened.getLocale());
			// The width is read on the UI thread and awaited, since it may be restored only after
			// open returns.
			assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(() -> reopenedTree.getColumn(4).getWidth()) >= 900),
					"the Description column's width was not restored");
		} finally {
			// The locale read before the test is put back in finally so the France default does
			// not reach later tests.
			editor.setLocale(before, false);
		}
	}

	/**
	 * Out of its postponed state (licence valid) the editor turns dirty when a field is added, its own Save
	 * writes the file and clears the dirty state, and undo through the workbench's operation history takes
	 * the field out and makes it dirty again.
	 */
	@Test
	void editorSavesAnAddedFieldAndUndoRemovesIt() throws Exception
	{
		EditorProjects.licensed();
		ModuleModel model = EditorProjects.model();
		IFile file = model.getVirtualSpaceModuleFolder().getDirectory().getFile("DirtySave.iiziVS");
		if (file.exists()) {
			file.delete(true, null);
		}
		assertTrue(EditorProjects.finish(() -> new NewVirtualSpaceWizard(false), "DirtySave"));
		VirtualSpaceEditor editor = (VirtualSpaceEditor)EditorProjects.open(file);
		EditorVirtualSpace vs = (EditorVirtualSpace)EditorProjects.data(file);
		// A newly created and opened VirtualSpace must start clean.
		assertFalse(ModuleProjects.onUI(editor::isDirty), "dirty before any edit");
		assertTrue(EditorProjects.finish(() -> NewVSComponentWizard.newVSFieldWizard(vs, Value.Type.Integer, false, false, true, editor), "orderCount"));
		assertEquals(1, vs.getProps(EditorVSField.class).length);
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the add");
		// The editor's own save runs on the UI thread with no progress monitor, and the cleared
		// dirty state is awaited.
		EditorProjects.ui(() -> editor.doSave(null));
		assertTrue(EditorProjects.eventually(() -> !ModuleProjects.onUI(editor::isDirty)), "dirty after the save");
		String saved = new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(saved.contains("\"orderCount\""), saved);

		// Undo goes through the workbench operation history in the editor's undo context, with no
		// monitor or info; isOK checks the returned status. The model then differs from the saved
		// file again, hence dirty.
		assertTrue(ModuleProjects.onUI(() -> PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
				.undo((IUndoContext)editor.getUndoRedo().getUndoContext(), null, null).isOK()));
		assertEquals(0, vs.getProps(EditorVSField.class).length, "undo left the field");
		assertTrue(EditorProjects.eventually(() -> ModuleProjects.onUI(editor::isDirty)), "not dirty after the undo");
	}

	/**
	 * The VirtualSpace preference page shows the three field-creation options; OK stores the changed ones;
	 * Restore Defaults sets the default choices in the page without storing them.
	 */
	@Test
	void preferencePageStoresTheFieldCreationOptions() throws Exception
	{
		EditorProjects.started();
		Preference preference = Preference.getInstance();
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		// The current show-wizard value is kept so the page can be compared with it and then set
		// to its opposite.
		boolean showWizard = preference.doShowVSWizard;
		String id = VirtualSpacePreferencePage.class.getName();
		// The Preferences title maps to a handler that does nothing, and the returned list names
		// the dialogs shown while the body ran; the last assertion allows only the Preferences
		// dialog.
		List<String> dialogs = UserAnswers.run(Map.of("Preferences", shell -> {}), () -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id,
					new String[] { id }, null);
			// Opened without blocking so the test can drive the page while the dialog stays up;
			// the dialog is closed in finally.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				VirtualSpacePreferencePage page = assertInstanceOf(VirtualSpacePreferencePage.class, dialog.getSelectedPage());
				// The page's buttons must first mirror the current Preference values.
				assertEquals(showWizard, page.showWizardButton.getSelection());
				assertEquals(preference.doCreateVSFields, page.createFieldsButton.getSelection());
				assertEquals(preference.doResolveVSFieldNameCollisions, page.resolveCollisionsButton.getSelection());
				// Show-wizard is flipped and resolve-collisions ticked while create-fields is left
				// alone, so OK is checked for the two changed options in both the Preference and
				// the store.
				page.showWizardButton.setSelection(!showWizard);
				page.resolveCollisionsButton.setSelection(true);
				assertTrue(page.performOk());
				assertEquals(!showWizard, preference.doShowVSWizard);
				assertEquals(!showWizard, store.getBoolean("doShowVSWizard"));
				assertTrue(store.getBoolean("doResolveVSFieldNameCollisions"));

				// Restore Defaults turns show-wizard and create-fields on and resolve-collisions
				// off in the page only. The store still holds true until the next OK writes the
				// defaults into both.
				page.performDefaults();
				assertTrue(page.showWizardButton.getSelection() && page.createFieldsButton.getSelection() && !page.resolveCollisionsButton.getSelection(),
						"Restore Defaults");
				assertTrue(store.getBoolean("doResolveVSFieldNameCollisions"), "Restore Defaults stored before OK");
				assertTrue(page.performOk());
				assertTrue(preference.doShowVSWizard && !preference.doResolveVSFieldNameCollisions && store.getBoolean("doShowVSWizard"));
			} finally {
				dialog.close();
			}
			return null;
		});
		assertTrue(dialogs.stream().allMatch(t -> t.startsWith("Preferences")), "dialogs shown by the page: " + dialogs);
	}
}
