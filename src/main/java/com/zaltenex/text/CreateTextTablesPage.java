/*
 * Wizard page that hosts a language composite for the module chosen in the wizard, creates text
 * table files through it, and reports completeness from validation results. The composite is built
 * lazily by refreshComposite, which runs from createControl and again whenever the wizard's module
 * model changes. Until both a module and the page control exist, refreshComposite does nothing.
 * createFiles, openParallel and getCreatedFiles all delegate to the composite, so they need it
 * built first.
 */
package com.zaltenex.text;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Wizard page to create text tables for languages. */
class CreateTextTablesPage extends WizardPage implements IValidationMessage {
    private final NewTextTablesWizard wizard;
    private final int width;
    private ValidatorManager validatorManager;
    private NewTextTablesWithLanguageComposite languageComposite;
    /**
     * Module the composite currently shows; refreshComposite compares it by identity with
     * wizard.moduleModel, so the composite is told only about a real change.
     */
    private ModuleModel moduleModel;

    CreateTextTablesPage(final NewTextTablesWizard wizard, final int width) {
        super(CreateTextTablesPage.class.getName(), "Create Text Tables for Languages", null);
        this.setDescription("Create text tables with optional automatic translation.");
        this.wizard = wizard;
        this.width = width;
        this.moduleModel = wizard.moduleModel;
    }

    /**
     * Overridden to set the initial focus in the language composite.
     */
    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        // The composite exists only once a module was chosen and createControl ran, so a page
        // shown before that skips the focus call.
        if (visible && languageComposite != null)
            languageComposite.setInitialFocus();
    }

    @Override
    public void createControl(final Composite parent) {
        final GridLayout layout = new GridLayout(1, false);
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);
        setControl(composite);

        refreshComposite();
        // The page starts incomplete, and onValidate is the only code here that marks it complete.
        setPageComplete(false);
    }

    /** Creates the languageComposite the first time, then updates it when the selected module changes. */
    void refreshComposite() {
        final Composite composite = (Composite) getControl();
        final ModuleModel mm = wizard.moduleModel;
        // Nothing is built until a module has been selected and createControl has set the control.
        if (mm != null && composite != null) {
            if (languageComposite != null) {
                if (moduleModel != mm) {
                    moduleModel = mm;
                    languageComposite.setModuleModel(mm);
                }
            } else {
                moduleModel = mm;
                // The validator manager reports back to this page through onValidate, which sets
                // page completeness.
                validatorManager = new ValidatorManager(this);
                languageComposite = new NewTextTablesWithLanguageComposite(composite, mm, SWT.NONE, 0, 0, 0,
                        validatorManager, width, "texts");
                languageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                // Lays out again because the composite is added after the page control was first
                // created.
                composite.layout(true, true);
            }
        }
    }

    /** {@link IValidationMessage} implementation. */
    @Override
    public void onValidate(final boolean valid) {
        setPageComplete(valid);
    }

    /**
     * After the files are created, the loop polls up to 80 / 2 = 40 times, sleeping 500 ms each
     * time, so it waits at most about 20 seconds for every created file to have a DesignerProp.
     * The check runs before each sleep, so it returns at once when all are present, and it returns
     * quietly if time runs out. An interrupt ends the wait with InterruptedException.
     */
    void createFiles(final IProgressMonitor monitor) throws InterruptedException, CoreException {
        languageComposite.createTextFiles(moduleModel, null, monitor);
        // As NewWizard.createNewFile: the model's resource listener gives the new files the designers
        // that their editors open, after the workspace has sent the change
        for (int retry = 80 / 2; retry > 0 && Arrays.stream(getCreatedFiles()).anyMatch(f -> DesignerProp.getInstance(f) == null); retry--)
            Thread.sleep(500);
    }

    public void openParallel(final Display display, final Shell shell) {
        languageComposite.openInParallel(display, shell);
    }

    /**
     * Files from the composite's last creation; the wait loop in createFiles also checks them.
     */
    IFile[] getCreatedFiles() {
        return languageComposite.getCreatedFiles();
    }
}
