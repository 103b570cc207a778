/*
 * Preference page with three checkboxes for creating VirtualSpace fields, each tied to a flag on
 * the shared Preference instance. Apply copies the boxes into that instance and calls
 * saveToStore(2). Defaults only reloads the boxes from a fresh Preference(2), so nothing changes
 * until Apply or OK, and Cancel leaves the instance as it was.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.Preference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class VirtualSpacePreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage
{
	Button showWizardButton;
	Button createFieldsButton;
	Button resolveCollisionsButton;

	private final Preference preference = Preference.getInstance();

	/**
	 * The preference store is set only when the Activator instance exists; otherwise the page
	 * keeps its default store.
	 */
	@Override
	public void init(IWorkbench workbench)
	{
		Activator instance = Activator.getInstance();
		if (instance != null)
			setPreferenceStore(instance.getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent)
	{
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(1, true);
			layout.marginWidth = 0;
			composite.setLayout(layout);

			Label text = new Label(composite, SWT.NONE);
			text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
			text.setText("Options for VirtualSpace Field creation.\r\n\r\n");
			
			// checkboxes
			
			showWizardButton = new Button(composite, SWT.CHECK);
			showWizardButton.setText("Always show &wizard");

			createFieldsButton = new Button(composite, SWT.CHECK);
			createFieldsButton.setText("&Create fields automatically");

			resolveCollisionsButton = new Button(composite, SWT.CHECK);
			resolveCollisionsButton.setText("&Resolve name collisions automatically");

			// Must come after all three buttons exist, since updateControls writes to each of
			// them.
			updateControls(preference);
			return composite;
	}

	private void updateControls(Preference prefs)
	{
		showWizardButton.setSelection(prefs.doShowVSWizard);
		createFieldsButton.setSelection(prefs.doCreateVSFields);
		resolveCollisionsButton.setSelection(prefs.doResolveVSFieldNameCollisions);
	}

	@Override
	protected void performDefaults()
	{
		// Only the checkboxes change here; the shared Preference and the store are left alone
		// until performApply.
		updateControls(new Preference(2));
	}

	@Override
	protected void performApply()
	{
		preference.doShowVSWizard = showWizardButton.getSelection();
		preference.doCreateVSFields = createFieldsButton.getSelection();
		preference.doResolveVSFieldNameCollisions = resolveCollisionsButton.getSelection();
		preference.saveToStore(2);
	}

	@Override
	public boolean performOk()
	{
		// OK is Apply followed by closing; it always returns true, so the page never blocks
		// closing.
		performApply();
		return true;
	}

	@Override
	public boolean performCancel()
	{
		return true;
	}
}
