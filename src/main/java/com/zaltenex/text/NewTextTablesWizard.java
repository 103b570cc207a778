/*
 * Adds the pages of the new text tables wizard and creates the files when Finish is pressed. init
 * finds the module of the selected project; when there is none, a module selection page comes
 * before the table page. performFinish runs file creation in the wizard's progress context, then
 * opens the new tables side by side and reveals them.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewTextTablesWizard extends Wizard implements INewWizard {
    public static final String WIZARD_ID = NewTextTablesWizard.class.getName();
    ModuleModel moduleModel;
    CreateTextTablesPage textTablesPage;

    public NewTextTablesWizard() {
        setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/new_text_tables.png"));
        setWindowTitle("New Text Tables for Languages");
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.moduleModel = ProjectManager.getInstance().getModuleModel(Activator.getSelectedProject(selection));
    }

    @Override
    public void addPages() {
        if (this.moduleModel == null) {
            addPage(new SelectModulePage(this));
        }
        final int detailsWidth = ApplicationUI.getInstance().cx(500);
        // The page gets a details width scaled by the UI, based on 500.
        addPage(this.textTablesPage = new CreateTextTablesPage(this, detailsWidth));
        Activator.checkEnabledOrStarting(getShell(), this);
    }

    @Override
    public boolean performFinish() {
        final Shell shell = getShell();

        try {
            // Runs on a separate thread and cannot be cancelled; the CoreException is wrapped
            // because the runnable may throw only InvocationTargetException.
            getContainer().run(true, false, monitor -> {
                monitor.beginTask("Creating text tables...", 1);
                try {
                    this.textTablesPage.createFiles(monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e);
                }

            });

            // This only runs after creation succeeded.
            this.textTablesPage.openParallel(shell.getDisplay(), shell);
            CommonNavigatorEx.selectReveal(this.textTablesPage.getCreatedFiles());
            return true;
        } catch (InterruptedException e) {
            ILog.SEVERE(getClass(), "Failed creating text tables", e);
        } catch (InvocationTargetException e) {
            ILog.SEVERE(getClass(), "Failed creating text tables", e);
            Activator.openError(shell, "Error creating text tables", "Failed creating text tables.", e.getTargetException());
        }

        // Returning false keeps the wizard open after a failure.
        return false;
    }
}
