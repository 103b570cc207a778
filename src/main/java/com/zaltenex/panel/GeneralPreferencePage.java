/*
 * Provides a workbench preference page for the designer parameters held by Preference, edited
 * through a PanelPrefComposite. The composite reports validity through onValidate, which enables
 * or disables the page. createContents must run before the defaults, apply and OK handlers,
 * because they all use the composite it creates.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.clientpref.PanelPrefComposite;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * User interface preferences page.
 */
public class GeneralPreferencePage extends PreferencePage implements IValidationMessage, IWorkbenchPreferencePage {
	
	private PanelPrefComposite prefComposite;
	
	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 * @category IWorkbenchPreferencePage
	 */
	@Override
	public void init(IWorkbench workbench) {
		// The plugin's preference store is attached only when both the activator and its store
		// exist.
		Activator activator = Activator.getInstance();
		if(activator != null) {
			IPreferenceStore prefStore = activator.getPreferenceStore();
			if(prefStore != null)
				setPreferenceStore(prefStore);
		}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		return prefComposite = new PanelPrefComposite(parent, Preference.getInstance().getDesignerParameters(), this);
	}
	
	@Override
	protected void performDefaults() {
		prefComposite.setDefaults();
	}

	@Override
	protected void performApply() {
		// Apply copies the values into the parameters but does not save them to the store.
		prefComposite.apply(Preference.getInstance().getDesignerParameters());
	}
	
	@Override
	public boolean performOk() {
		// OK closes the page only if apply succeeds, and then saves the settings. performApply
		// ignores the same result.
		boolean ok = prefComposite.apply(Preference.getInstance().getDesignerParameters());
		if (ok) Preference.getInstance().saveToStore(Preference.P_DESIGNER_GENERAL);
		return ok;
	}
	
	@Override
	public boolean performCancel() {
		// Cancel always lets the page close and leaves the parameters untouched.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.validator.IValidationMessage#onValidate(boolean)
	 */
	@Override
	public void onValidate(boolean ok) { setValid(ok); }
}
