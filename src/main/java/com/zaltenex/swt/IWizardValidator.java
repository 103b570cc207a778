package com.zaltenex.swt;

/**
 * Wizard pages may implement this interface in order to be able to perform the following:
 * <li>Default: page validation when moving from one page to the next/previous.
 * <li>Validation on demand: page validation to be done whenever the wizard requires it.
 * <li>Cancel handling: on cancel, to perform cleanup or what ever else.
 */
public interface IWizardValidator {

    /**
     * Called on every wizard page when the wizard is about to be finished. If this method completes successfully then
     * (when all pages pass ) the wizard will finish and present the OK button. Failure should be handled internally
     * (showing a dialog etc) - or this method will be called repetitively.
     */
    public void validate();

    /**
     * Cancellation of the wizard is done - so the user didn't want to complete it! This may be a point where it's
     * required (not recommended) to delete some temp files/modifications that were made. At minimum - a function used
     * for tracking the end of the wizard.
     */
    public void onCancel();

    /**
     * Returns <code>true</code> if we can validate straight away as we click on the next etc. It depends on your
     * wizard. The result could be <code>false</code>, if the tests are carried out once you click on finish with a
     * full list of tests to be performed. For example: parent / child saved / ..., etc.
     */
    public boolean isValidationRequired();
}
