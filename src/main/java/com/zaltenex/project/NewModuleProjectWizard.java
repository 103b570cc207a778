/*
 * Extends the JDT Java project wizard with one extra page that makes the new Java project a module
 * project, and then closes and reopens that project. addPages retitles the base first page and
 * adds a ProjectPluginWizardPage built on it. finishPage creates the Java project first and then
 * calls projectPage.createProject, keeping the result in createdProject. performFinish switches to
 * the module perspective when finishing is allowed and runs the base finish. It then closes the
 * project, waits in a progress dialog and reopens it.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.galvedor.ILog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.internal.ui.wizards.JavaProjectWizard;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Use {@link JavaProjectWizard} as base and add a module page. After finishing, the created project is closed
 * and reopened.
 */
public class NewModuleProjectWizard extends JavaProjectWizard {

	private ProjectPluginWizardPage projectPage;

	/**
	 * Set in finishPage and used only by the close and reopen in performFinish.
	 */
	private IProject createdProject;

	public NewModuleProjectWizard() {
		// Module projects have no module descriptor: the runtime libraries are no modules.
		super(new NewJavaProjectWizardPageOne() {
			@Override
			public boolean getCreateModuleInfoFile() {
				return false;
			}
		}, null);
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/new_iizi_module.png"));
		setWindowTitle("Create IIZI Module Project (Advanced)");
	}

	@Override
	public void addPages() {
		super.addPages();

		final IWizardPage[] pages = getPages();

		// retitle the first page and add our own.
		pages[0].setTitle("Create IIZI Module Project");
		pages[0].setDescription("Creates IIZI Module Project in the workspace or in an external location.");

		// The cast holds because the first page is the NewJavaProjectWizardPageOne given to the
		// constructor.
		projectPage = new ProjectPluginWizardPage(null, (NewJavaProjectWizardPageOne) pages[0]);
		addPage(projectPage);
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	protected void finishPage(IProgressMonitor monitor)
			throws InterruptedException, CoreException {
		try {
			// There are two units of work: the base Java project creation, then the module page's
			// createProject. createProject runs only if the base step did not throw, and
			// monitor.done runs in every case.
			monitor.beginTask("Creating IIZI Module Project", 2);
			super.finishPage(SubMonitor.convert(monitor, 1));
			createdProject = projectPage.createProject(SubMonitor.convert(monitor, 1));
		} finally {
			monitor.done();
		}
	}

	@Override
	public boolean performFinish() {
		Shell shell = getContainer().getShell();

		// The perspective changes only when both the base pages and projectPage are complete. The
		// base finish below runs either way.
		if (canFinish()) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();

			if (!page.getPerspective().getId().equals(ModulePerspective.PERSPECTIVE_ID)) {
				IPerspectiveDescriptor descriptor = workbench.getPerspectiveRegistry().findPerspectiveWithId(
						ModulePerspective.PERSPECTIVE_ID);

				page.setPerspective(descriptor);
			}
		}
		// The base result is returned only after the close and reopen have succeeded.
		boolean result = super.performFinish();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

		try {
			// fork=true runs the runnable off the UI thread. cancelable=false gives the user no
			// cancel button.
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Opening IIZI project...", 30);
					try {
						createdProject.close(monitor);
						// The loop runs 30 times with a 250 ms sleep each, so about 7.5 seconds
						// pass between close and open. Each pass adds one tick to the 30-tick
						// task.
						for (int i = 30; --i >= 0;) {
							monitor.worked(1);
							Thread.sleep(250);
						}
						createdProject.open(monitor);
					} catch (CoreException e) {
						// Wrapping the exception lets dialog.run rethrow it. The catch below then
						// logs it and the wizard returns false.
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});
			return result;
		} catch (InvocationTargetException | InterruptedException e) {
			ILog.SEVERE(getClass(), "Failed starting IIZI", e);
			return false;
		}
	}

	@Override
	public boolean canFinish() {
		// The base pages and the module page must both be valid before Finish is enabled.
		return super.canFinish() && projectPage.isValid();
	}

	@Override
	public boolean performCancel() {
		// Cancel closes the wizard only if the base wizard agrees and projectPage reports itself
		// optional.
		return super.performCancel() && projectPage.isOptional();
	}
}
