package com.zaltenex.testsupport;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Finds the property dialogs the code under test opens by itself, and closes them. */
public final class OpenedDialogs
{
	private OpenedDialogs()
	{
	}

	/**
	 * Waits until a shown preference/property dialog shows a page of that class, closes it and returns the
	 * page (null if none showed in time).
	 */
	public static IPreferencePage closePropertyPage(Class<?> pageClass, long millis)
	{
		IPreferencePage[] found = new IPreferencePage[1];
		ModuleProjectFixture.waitFor(() -> {
			// Every matching dialog is closed, and the last one found is returned.
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells()) {
					// A JFace window is its shell's data, which is how the dialog is found from
					// its shell.
					if (shell.isVisible() && shell.getData() instanceof PreferenceDialog dialog && dialog.getSelectedPage() != null
							&& pageClass.isInstance(dialog.getSelectedPage())) {
						found[0] = (IPreferencePage) dialog.getSelectedPage();
						dialog.close();
					}
				}
			});
			return found[0] != null;
		}, millis);
		return found[0];
	}
}
