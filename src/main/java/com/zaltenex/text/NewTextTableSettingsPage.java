package com.zaltenex.text;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** Wizard page for the text table settings. */
class NewTextTableSettingsPage extends WizardPage implements IValidationMessage {
    private final EditorTextTable table;
    private final ModuleModel moduleModel;
    private final NewWizardPage referencePage;
    SettingsComposite settingsComposite;
    boolean shown;

    NewTextTableSettingsPage(final ModuleModel moduleModel, final EditorTextTable table, NewWizardPage referencePage) {
        super(NewTextTableSettingsPage.class.getName(), "New Text Table", null); // $NON-NLS-1$
        this.moduleModel = moduleModel;
        this.table = table;
        this.referencePage = referencePage;
        setDescription("Specify the text table settings.");
    }

    @Override
    public void createControl(Composite parent) {
        // The empty reference and null undo context mean edits here are not undoable; the
        // reference is filled in when the page is shown.
        settingsComposite = new SettingsComposite(parent, SWT.NONE, 5, 5, moduleModel, table, "",
                moduleModel.getRootContainer(), this, null);
        setControl(settingsComposite);
    }

    /** Overridden to copy the reference from the reference page. */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // The reference is copied on every show, since the user may have changed it on the
            // reference page in the meantime.
            settingsComposite.setReference(referencePage.getReference());
            settingsComposite.validate();
            settingsComposite.setFocus();

            // Settings are only applied once the page has been shown.
            shown = true;
        }
    }

    /** {@link IValidationMessage} implementation. */
    @Override
    public void onValidate(boolean valid) {
        setPageComplete(valid);
    }

    /**
     * Returns true when the page was never shown, so a wizard that skips this page can still
     * finish.
     */
    boolean applyPage() {
        // Applies the settings only when this page has been shown.
        if (shown) {
            return settingsComposite.apply();
        }
        return true;
    }
}
