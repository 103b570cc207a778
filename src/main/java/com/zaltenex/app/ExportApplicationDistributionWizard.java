/*
 * Eclipse export wizard with one page for choosing a Module project; on Finish it hands off to
 * that page to start the distribution build. The initial choice is derived from the workbench
 * selection in init and read by the page when it builds its controls.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard for exporting distributions of iizi Applications.
 */
public class ExportApplicationDistributionWizard extends Wizard implements IExportWizard {
	
	public ExportApplicationDistributionWizard() {
		setWindowTitle("Export iiziApp");
		
		ImageDescriptor defaultImgDesc = ImageRegistry.getInstance().get("large/iizi_distribution.png");
		setDefaultPageImageDescriptor(defaultImgDesc);
		
		setNeedsProgressMonitor(false);
	}



	/** The wizard's main page. */
	private ExportApplicationDistributionPage page;
	
	/** The selected Module model. */
	ModuleModel selectedModel;

	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection workbenchSelection) {
		IProject selectedProject = Activator.getSelectedProject(workbenchSelection);
		// Can be null, in which case the page starts with nothing selected and Finish disabled.
		selectedModel = ProjectManager.getInstance().getModuleModel(selectedProject);
	}

	@Override
	public void addPages() {
		page = new ExportApplicationDistributionPage(this);
		addPage(page);
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public boolean performFinish() {
		page.performExport();
		
		// Always returns true, so the wizard closes while the build launched by the page is still
		// queued.
		return true;
	}
	
}
