/*
 * Eclipse new-resource wizard that makes sure a chosen Module project has a .iiziApp distribution
 * file and then opens its property page for editing. The page writes the chosen model into
 * selectedModel. When the file is missing, performFinish creates it from default distribution
 * properties.
 */
package com.zaltenex.app;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.galvedor.prop.Atom;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The wizard for creating an .iiziApp file.
 */
public class NewApplicationDistributionWizard extends Wizard implements INewWizard {

	public NewApplicationDistributionWizard() {
		setWindowTitle("New Application distribution");
		
		ImageDescriptor defaultImgDesc = ImageRegistry.getInstance().get("large/iizi_distribution.png");
		setDefaultPageImageDescriptor(defaultImgDesc);
		
		setNeedsProgressMonitor(false);
	}



	/** The wizard's main page. */
	private NewApplicationDistributionPage page;
	
	/** The selected Module model. */
	ModuleModel selectedModel;

	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection workbenchSelection) {
		IProject selectedProject = Activator.getSelectedProject(workbenchSelection);
		selectedModel = ProjectManager.getInstance().getModuleModel(selectedProject);
	}

	@Override
	public void addPages() {
		page = new NewApplicationDistributionPage(this);
		addPage(page);
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public boolean performFinish() {
		if (selectedModel == null) {
			// Returning false keeps the wizard open with nothing created.
			return false;
		}
		
		IFile resource = selectedModel.getProject().getFile(".iiziApp");
		// An existing file counts as success, so Finish on such a project only opens its
		// properties.
		boolean success = resource.exists();
		if (!success) {
			// createFile reports success by returning null; any other result leaves success false
			// and the wizard open.
			success = (CreateResourcesFromProperties.createFile(getShell(), "Create Application distribution", selectedModel.getProject(), new AppDistributionProps(Atom.APPS), ".iiziApp", true) == null);
		}
		
		if (success) {
			// Open the property dialog asynchronously
			Display.getDefault().asyncExec( () -> {
				var dialog = PreferencesUtil.createPropertyDialogOn(Activator.getSomeShell(), resource, ApplicationDistributorPropertyPage.ID, null, null);
				dialog.open();
			});
		}
		
		return success;
	}
	
}
