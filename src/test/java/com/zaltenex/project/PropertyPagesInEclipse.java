package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** Job 11: the property pages open on a module project, each under its registered id. */
class PropertyPagesInEclipse
{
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
				assertNotNull(dialog, id);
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
}
