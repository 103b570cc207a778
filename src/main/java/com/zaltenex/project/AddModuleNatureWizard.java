/*
 * Opens a modal wizard with one page that adds the module nature to an existing project. On
 * finish, the page does the project work, and the user may then switch to the module perspective.
 * If that work fails, an error box is shown and the wizard stays open. An interruption is treated
 * as a cancel and also keeps the wizard open.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class AddModuleNatureWizard extends Wizard {
	private final IProject project;
	private ProjectPluginWizardPage page;

	/**
	 * The dialog title is copied from the wizard's window title, which the constructor has already
	 * set. Dialog.open blocks until the user closes the dialog.
	 */
	public static void open(Shell shell, IProject project) {
		AddModuleNatureWizard w = new AddModuleNatureWizard(project);
		WizardDialog dlg = new WizardDialog(shell, w);
		dlg.setTitle(w.getWindowTitle());
		dlg.open();
	}

	private AddModuleNatureWizard(IProject project) {
		setWindowTitle("Add IIZI Module Nature to project");
		ImageDescriptor id = ImageRegistry.getInstance().get("large/new_iizi_module.png");
		setDefaultPageImageDescriptor(id);
		this.project = project;
	}

	@Override
	public void addPages() {
		// The page is kept in a field so performFinish can call createProject on it; the wizard
		// framework calls addPages before finish can happen.
		page = new ProjectPluginWizardPage(project, null);
		addPage(page);

		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public boolean performFinish() {
		try {
			// No progress is shown; a CoreException or InterruptedException from the page skips
			// the perspective step and leads to the return false below.
			page.createProject(new NullProgressMonitor());

			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchPage activePage = workbench.getActiveWorkbenchWindow().getActivePage();
			IPerspectiveDescriptor oldDesc = activePage.getPerspective();

			// Perspectives are compared by id, so the question is asked only when a different
			// perspective is active.
			if (!oldDesc.getId().equals(ModulePerspective.PERSPECTIVE_ID)) {
				// current perspective is not the designer perspective, ask the user to change to the designer perspective
				int defButton = Activator.messageBox("Change perspective", "Do you want to switch to the IIZI Design perspective?", SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				if (defButton == SWT.YES) {
					// The arguments are saveParts and closePage; with closePage false the page
					// stays open, so the new perspective can be set on the same page.
					activePage.closePerspective(oldDesc, false, false);

					IPerspectiveDescriptor pdesc =
							workbench.getPerspectiveRegistry().findPerspectiveWithId(ModulePerspective.PERSPECTIVE_ID);
					activePage.setPerspective(pdesc);
				}
			}
			// Finish succeeds and the wizard closes whether or not the user chose to switch
			// perspective.
			return true;

		}
		catch(CoreException ce) {
			Activator.errorMessageBox(null, "Add IIZI Module Nature",
					"Failed adding IIZI Module Nature to project.", ce);
		}
		catch(InterruptedException ie) {
			// canceled
		}
		// Returning false keeps the wizard open after an error or a cancel.
		return false;
	}
}
