/*
 * Two-page wizard that creates an iiziRun Builder configuration for a module. A module-selection
 * page and a config page are added. Finish reads the initial setup from the config page's builder
 * composite and turns it into props. It then writes them to the project's configuration file
 * unless one already exists, and runs the plugin's interactive initialization. After that it
 * schedules the builder property page to open once the wizard closes. Any failure returns false
 * and keeps the wizard open.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.run.prop.EditorRuntimeBuilderProps;
import com.galvedor.run.RuntimeBuilderInitialSetup;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * New iiziRun wizard to create a iiziRun in a module app.
 */
public class NewRuntimeBuilderWizard extends Wizard implements INewWizard {

	private ModuleSelectionPage newPage;
	private RuntimeBuilderConfigPage setupPage;
	ModuleModel moduleModel;
	
	public NewRuntimeBuilderWizard() {
		setWindowTitle("New iiziRun Builder configuration");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/iizi_run.png"));
		setNeedsProgressMonitor(false);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// The result may be null; performFinish checks for this before doing anything.
		moduleModel = ProjectManager.getInstance().getModuleModel(Activator.getSelectedProject(selection));
	}

    public void addPages() {
		newPage = new ModuleSelectionPage(this);
		addPage(newPage);
		setupPage = new RuntimeBuilderConfigPage(this);
		addPage(setupPage);
		// ensure that iiziRun plugin is active
		Activator.checkEnabledOrStarting(getShell(), this);
    }
    
	@Override
	public boolean performFinish() {
		// Without a resolved module model nothing is created and Finish fails.
		if (moduleModel != null) {
			IRuntimeBuilder runtimeCreation = Activator.getRuntimeCreation();
			// No builder plugin means an error dialog, and returning false keeps the wizard open.
			if (runtimeCreation == null) {
				Activator.openError(getShell(), "iiziRun Builder","iiziRun Builder plugin is not installed or loaded.");
				return false;
			}
			// The same setup object feeds createNew here and initializeRuntimeBuilder below.
			RuntimeBuilderInitialSetup setup = setupPage.builderComposite.setup;
			EditorRuntimeBuilderProps props = runtimeCreation.createNew(moduleModel, setup);
			// The props are attached to the module and plugin before they are written to the file.
			props.setup(moduleModel, runtimeCreation); // and verify
			IProject runtimeProject = moduleModel.getProject();
	
			IFile fileResource = runtimeProject.getFile(IRuntimeBuilder.FILENAME);
			// null result means the file exists or was created without error
			boolean ok = (fileResource.exists() ? null :
				CreateResourcesFromProperties.createFile(getShell(), "Create iiziRun Builder configuration", moduleModel.getProject(), props, IRuntimeBuilder.FILENAME, true)) == null;
			// Example: if the file already exists, the ternary yields null and ok is true, so the
			// existing file is left untouched and initialization still runs. If it is absent,
			// createFile must return null for success.
			if (ok) {
				// Call IRuntimeBuilder 'initializeRuntimeBuilder'
				if (!runtimeCreation.initializeRuntimeBuilder(getShell(), props, setup, null))
					return false; // don't open the builder property page
				
				// open the iiziRun Builder property page after wizard dialog is closed
				final IProject project = runtimeProject; // capture in closure
				// Runs later on the UI thread after the wizard dialog has closed. The 500 ms sleep
				// blocks that thread briefly before the dialog opens.
				Display.getDefault().asyncExec(() -> {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						// Do nothing
					}
			        // The dialog opens on the project with the builder property page preselected
			        // by its ID.
			        PreferencesUtil.createPropertyDialogOn(Activator.getSomeShell(), project, EditorRuntimeBuilderPropertyPage.ID, null, null).open();
				});
				return true;
			}
		}
		// Reached when no module model exists or the configuration file could not be created.
		return false;
	}
}
