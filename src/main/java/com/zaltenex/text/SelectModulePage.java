/*
 * Wizard page that lists the projects of all loaded module models in a tree. On each selection it
 * stores the matching module model in the wizard and asks the text tables page to refresh. The
 * page is complete only while the selection resolves to a module model.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** Wizard page to select the module project. */
class SelectModulePage extends WizardPage {
    private final NewTextTablesWizard wizard;

    SelectModulePage(final NewTextTablesWizard wizard) {
        super(SelectModulePage.class.getName(), "New Text Tables for Languages", null); // $NON-NLS-1$
        setDescription("Select the IIZI Module project for the text tables.");
        this.wizard = wizard;
    }

    @Override
    public void createControl(Composite parent) {
        final GridLayout layout = new GridLayout(1, false);
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);
        setControl(composite);

        // The viewer input is the project of each loaded module model, taken in the order the
        // project manager returns them.
        final ArrayList<IProject> projects = new ArrayList<IProject>();
        for (final ModuleModel mm : ProjectManager.getInstance().getLoadedModuleModels()) {
            projects.add(mm.getProject());
        }

        final Label projectLabel = new Label(composite, SWT.NONE);
        projectLabel.setText("Select project:");
        final CommonViewerEx projectViewer = new CommonViewerEx(composite, SWT.BORDER);
        projectViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        projectViewer.setInput(projects.toArray());
        projectViewer.expandToLevel(1);
        // Post-selection events fire once the selection settles. A selection without a module
        // model stores null in the wizard; refreshComposite then leaves any existing composite
        // unchanged.
        projectViewer.addPostSelectionChangedListener(e -> {
            final IProject project = Activator.getSelectedProject(e.getSelection());
            final ModuleModel mm = ProjectManager.getInstance().getModuleModel(project);
            setPageComplete(mm != null);
            wizard.moduleModel = mm;
            // Notify the text tables page about the changed module model.
            wizard.textTablesPage.refreshComposite();
        });
    }
}
