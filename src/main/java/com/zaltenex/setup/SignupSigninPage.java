/*
 * Wizard page that hosts a LicenseAccountPage panel and is marked complete according to the value
 * passed to onValidate.
 */
package com.zaltenex.setup;

import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Main wizard page for signing up or in
 */
class SignupSigninPage extends WizardPage implements IValidationMessage {
    private final SetupWizard wizard;
    LicenseAccountPage panel;

    public SignupSigninPage(final SetupWizard wizard, final ImageDescriptor titleBarImage) {
        super("SignupSignin", "Sign up or Sign in", titleBarImage);
        this.wizard = wizard;
        setDescription("Sign up or Sign in for your developer license.");
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        // Each time the page is shown, the panel rechecks the license connection, is prefilled
        // from the license system details and revalidates. panel is null until createControl runs.
        if (visible && panel != null) {
            panel.checkLicenseConnection();
            panel.prefill(this.wizard.licenseSystem.getDetails());
            panel.refreshValidation();
        }
    }

    @Override
    public void createControl(final Composite parent) {
        final int margin = wizard.appUi.s10();
        panel = new LicenseAccountPage(wizard, parent, margin, margin, wizard.licenseSystem, this, wizard.pageWidth);
        setControl(panel);
        // The page starts incomplete until onValidate reports success.
        setPageComplete(false);
        panel.refreshValidation();
    }

    @Override
    public void onValidate(final boolean isOk) {
        setPageComplete(isOk);
    }
}
