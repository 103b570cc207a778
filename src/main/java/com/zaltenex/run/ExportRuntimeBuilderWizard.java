/*
 * Export wizard with a single export page. init resolves the module model of the selected project.
 * addPages installs the export page and checks that the iiziRun plugin is enabled. Finish hands
 * the work to the page's asynchronous build launch.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for exporting iiziRun.
 */
public class ExportRuntimeBuilderWizard extends Wizard implements IExportWizard {

	private RuntimeBuilderExportPage exportPage;
	ModuleModel moduleModel;
	
	public ExportRuntimeBuilderWizard() {
		setWindowTitle("Export iiziRun");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/iizi_run.png"));
		setNeedsProgressMonitor(false); // since we create thread for build
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Left null when the selection does not resolve to a module.
		moduleModel = ProjectManager.getInstance().getModuleModel(Activator.getSelectedProject(selection));
	}

    public void addPages() {
		exportPage = new RuntimeBuilderExportPage(this);
		addPage(exportPage);
		// ensure that iiziRun plugin is active
		Activator.checkEnabledOrStarting(getShell(), this);
    }
    
	@Override
	public boolean performFinish() {
		// Returns true right away, so the wizard closes while the build runs elsewhere and build
		// failures do not keep it open.
		exportPage.launchBuildAsync();
		return true;
	}
}
