/*
 * Workbench preference page whose body is the license system composite; it uses the plugin's
 * preference store when one is available. It has no Default or Apply buttons, Restore Defaults
 * does nothing, and both OK and Cancel accept without saving anything from this page.
 */
package com.zaltenex;

import com.zaltenex.setup.LicenseSystemPageComposite;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Main preference page controller. */
public class RootPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public RootPreferencePage() {
		super();
		// Hides the buttons at construction, before the page controls are created.
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		Activator instance = Activator.getInstance();
		if (instance != null) {
			IPreferenceStore store = instance.getPreferenceStore();
			if (store != null) {
				setPreferenceStore(store);
			}
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Activator instance = Activator.getInstance();
	
		// With no Activator, the composite receives null instead of a license system.
		return new LicenseSystemPageComposite(parent, instance != null ? instance.initLicenseSystem() : null);
	}

	@Override
	protected void performDefaults() {
	}

	@Override
	public boolean performOk() {
		return true;
	}

	@Override
	public boolean performCancel() {
		return true;
	}
}
