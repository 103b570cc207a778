/*
 * Opens the workbench property dialog on the shared module project for given page ids, on the UI
 * thread through ModuleProjects.onUI. It inspects the selected page, then cancels the page and
 * closes the dialog in a finally block. The first test checks that each id selects a page of the
 * expected class. The second types invalid values into the Module App page's editors and reads the
 * validation messages from the module app properties, which the rejected input must not change.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.ModuleApp;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.ModuleProjectFixture;

/** The property pages open on a module project, each under its registered id. */
class PropertyPagesInEclipse
{
	/**
	 * pages and classes are parallel arrays: the id at index i must open a page of the class at
	 * index i; the first id is a literal string and the other two come from the page classes.
	 */
	@Test
	void modulePropertyPagesOpen() throws Exception
	{
		IProject project = ModuleProjects.shared();
		String[] pages = { "com.zaltenex.project.iiziPropertyPage", ModuleAppPropertyPage.ID, AliasPropertyPage.class.getName() };
		Class<?>[] classes = { ResourcePropertyPage.class, ModuleAppPropertyPage.class, AliasPropertyPage.class };
		for (int i = 0; i < pages.length; i++) {
			String id = pages[i];
			Class<?> pageClass = ModuleProjects.onUI(() -> {
				PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, id, null, null);
				// A null dialog means no property page is registered under that id for the
				// project.
				assertNotNull(dialog, id);
				// create builds the dialog's controls without opening it, so no modal loop blocks
				// the test thread.
				dialog.create();
				try {
					org.eclipse.jface.preference.IPreferencePage page = (org.eclipse.jface.preference.IPreferencePage)dialog.getSelectedPage();
					assertNotNull(page.getControl(), id);
					page.performCancel();
					return page.getClass();
				} finally {
					dialog.close();
				}
			});
			assertEquals(classes[i], pageClass, id);
		}
	}

	/** The Module App page refuses an App ID and a version that their validators refuse, with their messages. */
	@Test
	void moduleAppPageRefusesInvalidIdAndVersion() throws Exception
	{
		IProject project = ModuleProjects.shared();
		String[] messages = ModuleProjects.onUI(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, ModuleAppPropertyPage.ID, null, null);
			dialog.create();
			try {
				ModuleAppPropertyPage page = (ModuleAppPropertyPage)dialog.getSelectedPage();
				// The page's private moduleApp field is read through the fixture to see what the
				// typed text did to the model.
				ModuleApp app = ModuleProjectFixture.field(page, "moduleApp", ModuleApp.class);
				editorText((Composite)page.getControl(), "appID").setText("My App");
				editorText((Composite)page.getControl(), "version").setText("v1 beta!");
				// The refused strings must not reach the model; the messages are instead read from
				// each property's prop error.
				assertNotEquals("My App", app.getString("appID"));
				assertNotEquals("v1 beta!", app.getString("version"));
				String[] found = { app.getProp("appID").getPropError((String)null).getMessage(), app.getProp("version").getPropError((String)null).getMessage() };
				page.performCancel();
				return found;
			} finally {
				dialog.close();
			}
		});
		assertEquals("App ID must start with a 'a-z' character", messages[0]);
		assertEquals("Version string must start with a number character", messages[1]);
	}

	/** The text field of the page's editor of that property. */
	private static Text editorText(Composite parent, String propertyName)
	{
		for (Text text : EditorProjects.texts(parent)) {
			BaseEditor<?, ?> editor = BaseEditor.getBaseEditor(text);
			// A text field is matched by the propertyName in its editor's private info field; text
			// fields without a BaseEditor are skipped.
			if (editor != null && ModuleProjectFixture.field0(editor, "info", PropertyEditorInfo.class).propertyName.equals(propertyName)) {
				return text;
			}
		}
		throw new AssertionError("no editor of " + propertyName);
	}
}
