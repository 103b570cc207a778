/*
 * Tests the Text Table property page, opened with PreferencesUtil on a text table file's designer
 * as the explorer opens it. open returns the dialog without blocking. field reaches the page's
 * SettingsComposite fields by reflection, and pressOk clicks OK and reports whether the dialog
 * closed. The first test sets a description, and a base table through the Browse picker, then
 * expects both in the model and in the file that no editor has open. The second test expects a
 * self reference to keep the dialog open with nothing applied.
 */
package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.zaltenex.Activator;
import com.zaltenex.prop.ResourceDesignerProp;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.text.prop.EditorTextTable;

/**
 * The Text Table property page, opened as the explorer's Properties opens it on a text
 * table file (whose element there is the file's designer).
 */
class TextTablePropertyPageInEclipse
{
	/** Opens the properties dialog on the file's designer with the text table page selected. */
	private static PreferenceDialog open(IFile file) throws Exception
	{
		// The file's designer is the element the page is created on.
		ResourceDesignerProp designer = EditorProjects.designer(file);
		PreferenceDialog dialog = ModuleProjectFixture.ui(() -> {
			// The page ID selects this page when the dialog opens. Not blocking on open lets this
			// thread go on to drive the dialog.
			PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(Activator.getSomeShell(), designer, TextTablePropertyPage.ID, null, null);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		assertInstanceOf(TextTablePropertyPage.class, ModuleProjectFixture.ui(dialog::getSelectedPage), "the page is registered for text table files");
		return dialog;
	}

	private static Text field(PreferenceDialog dialog, String name) throws Exception
	{
		Object page = ModuleProjectFixture.ui(dialog::getSelectedPage);
		// The fields are reached through private fields: first the page's settingsComposite, then
		// the named Text inside it.
		SettingsComposite settings = ModuleProjectFixture.field(page, "settingsComposite", SettingsComposite.class);
		return ModuleProjectFixture.field(settings, name, Text.class);
	}

	private static boolean pressOk(PreferenceDialog dialog)
	{
		// the OK button ("Apply and Close"), found by its id as the dialog itself does
		return ModuleProjectFixture.ui(() -> {
			// Dialog.getButton is protected, so it is called by reflection with setAccessible.
			java.lang.reflect.Method getButton = org.eclipse.jface.dialogs.Dialog.class.getDeclaredMethod("getButton", int.class);
			getButton.setAccessible(true);
			((org.eclipse.swt.widgets.Button)getButton.invoke(dialog, IDialogConstants.OK_ID)).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			// True when the shell is gone, meaning OK closed the dialog; false when the page kept
			// it open.
			return dialog.getShell() == null || dialog.getShell().isDisposed();
		});
	}

	@Test
	void okWritesTheEditedSettingsToTheTable() throws Exception
	{
		EditorTextTable base = TextTables.table(TextTables.create("PageBase"));
		String baseReference = EditorProjects.project().getName() + ":/text/PageBase";
		IFile file = TextTables.create("PageTexts");
		EditorTextTable table = TextTables.table(file);
		// With the wizard's editors closed, the page must save the file itself.
		EditorProjects.closeEditors();
		PreferenceDialog dialog = open(file);
		Text description = field(dialog, "descriptionText");
		Text derives = field(dialog, "derivesText");
		// the picker's field takes the base table's file reference, the form its tree gives
		var failure = TextTables.inShell("Select parallel text table", picker -> {
			EditorProjects.texts(picker).get(0).setText(baseReference);
			assertTrue(TextTables.press(picker, "OK"), "OK is enabled for the file reference of a text table");
		});
		// Typing the description and pressing Browse run in one UI task, which returns only after
		// the picker has closed.
		EditorProjects.ui(() -> {
			description.setText("Texts of the shop");
			TextTables.press(derives.getParent(), "Browse");
		});
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		assertEquals(baseReference, ModuleProjectFixture.ui(derives::getText));
		assertTrue(pressOk(dialog), "OK closes the dialog");
		assertEquals("Texts of the shop", table.getString(Atom.DESCR));
		assertSame(base, table.getDerives(), "the base table is set by its file reference");
		String saved = new String(file.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(saved.contains("Texts of the shop") && saved.contains(baseReference), "the file no editor has open is saved: " + saved);
	}

	@Test
	void aSelfReferenceIsRefused() throws Exception
	{
		IFile file = TextTables.create("SelfTexts");
		EditorTextTable table = TextTables.table(file);
		PreferenceDialog dialog = open(file);
		try {
			Text derives = field(dialog, "derivesText");
			Text description = field(dialog, "descriptionText");
			EditorProjects.ui(() -> {
				description.setText("changed");
				// The table's own reference name as its derives value, which the page must reject.
				derives.setText(table.getReferencePropName());
			});
			assertFalse(pressOk(dialog), "OK keeps the dialog open");
			assertNotEquals("changed", table.getString(Atom.DESCR), "nothing is applied");
			assertNull(table.getDerivesReference());
		} finally {
			// Closes the dialog that the refused OK left open, even when an assertion fails.
			ModuleProjectFixture.run(dialog::close);
		}
	}
}
