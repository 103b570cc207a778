/*
 * Quickstart wizard: page1 collects the project settings, and page2 holds text tables that are
 * used only when page1.useTextTables is set. performFinish runs createModuleProject on a
 * background thread behind a blocking UIFeedBack dialog and reads back a return code. Null ends
 * with success, "\0" ends with false and no dialog, and any other string is shown as an error.
 * createModuleProject closes the intro, switches perspective, creates the project in a workspace
 * runnable, closes and reopens it, and waits a limited time for its module model. It then
 * optionally writes text tables and opens the created items.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.setup.UIFeedBack;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;

public class NewModuleProjectWizardStartup extends Wizard implements INewWizard {

	/**
	 * Both page fields are set in addPages and read by canFinish and createModuleProject.
	 */
	private NewModuleProjectWizardStartupPage1 page1;
	private NewModuleProjectWizardStartupPage2 page2;

	public NewModuleProjectWizardStartup() {
		setWindowTitle("Create IIZI Module Project (Quickstart)");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		final int width = ApplicationUI.getInstance().cx(500);

		addPage(page1 = new NewModuleProjectWizardStartupPage1(width));
		// page2 keeps page1 so its validation can check useTextTables.
		addPage(page2 = new NewModuleProjectWizardStartupPage2(page1, width, "i18n"));
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public boolean performFinish() {
		final Shell parent = getContainer().getShell();
		final UIFeedBack<String> feedback = new UIFeedBack<>(parent, null);

		feedback.createDialog(1, "Create New Module Project", "Create quickstart project...");
		// Inside the thread, a CoreException message becomes the return code and the feedback is
		// disposed. processDialogBlocked returns the code once that has happened.
		String error = feedback.processDialogBlocked(new Thread(() -> {
			try {
				createModuleProject(feedback, page1, page2);
			} catch (CoreException e) {
				feedback.setReturnCode(e.getMessage());
			}
			feedback.dispose();
		}, "FinishNewModuleProject"));
		// The "\0" code ends finish with false and shows no dialog. Null means success.
		if (error == "\0") {
			return false;
		} else if (error == null) {
			return true;
		}
		MessageDialog.openError(parent, "Setup Wizard", error);
		return false;
	}

	public static void createModuleProject(final UIFeedBack<String> feedback,
			NewModuleProjectWizardStartupPage1 page1, NewModuleProjectWizardStartupPage2 page2)
			throws CoreException {
		// A one-element array lets the UI lambda record which step it reached. The warning then
		// names the step that failed.
		final String[] status = { "Removing introduction window" };

		try {
			// syncExec runs the workbench calls on the UI thread, because this method runs on the
			// background thread.
			feedback.getDisplay().syncExec(() -> {
				final IWorkbench workbench = PlatformUI.getWorkbench();

				if (workbench != null) {
					final IIntroManager manager = workbench.getIntroManager();

					if (manager != null) {
						final IIntroPart introPart = manager.getIntro();

						if (introPart != null) {
							feedback.updateFeedBack("Removing introduction window");
							manager.closeIntro(introPart);
						}
					}
					status[0] = feedback.updateFeedBack("Activating IIZI perspective");
					final IPerspectiveDescriptor descriptor = workbench.getPerspectiveRegistry()
							.findPerspectiveWithId(ModulePerspective.PERSPECTIVE_ID);
					workbench.getActiveWorkbenchWindow().getActivePage().setPerspective(descriptor);
				}
			});
		} catch (Throwable e) {
			// Any throwable from the intro or perspective step is only logged as a warning, and
			// project creation goes on.
			ILog.WARNING(NewModuleProjectWizardStartup.class, "Failed " + status[0] + ", ignoring and continuing...",
					e);
		}

		feedback.updateFeedBack("Creating project and panels...");
		final ArrayList<Object> folders = new ArrayList<>();
		final boolean useTextTables = page1.useTextTables;
		// The map keeps insertion order and exists only for text tables. It is handed to
		// createProject and later read by createTextFiles.
		final Map<Atom, KString> resourcesMap = useTextTables ? new LinkedHashMap<Atom, KString> (): null;
		final NullProgressMonitor progressMonitor = new NullProgressMonitor();
		// A one-element array carries the created project out of the anonymous runnable.
		final IProject[] iProject = new IProject[1];
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot rule = workspace.getRoot();

		// Using the workspace root as the scheduling rule locks the whole workspace during
		// creation. AVOID_UPDATE delays change notifications until the runnable ends.
		workspace.run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				monitor.beginTask("Creating project and panels", 4);
				try {
					// The base name is passed only when text tables are used. The project is also
					// added to folders so it can be revealed later.
					folders.add(iProject[0] = page1.createProject(feedback, useTextTables ? page2.getBaseName()
							: null, resourcesMap, monitor));
				} finally {
					monitor.done();
				}
			}

		}, rule, IWorkspace.AVOID_UPDATE, progressMonitor);
		final IProject newProject = iProject[0];

		// The project is closed, left closed for 7.5 seconds and reopened. An interrupted sleep is
		// ignored and the reopen still happens.
		newProject.close(progressMonitor);
		try {
			Thread.sleep(7500);
		} catch (InterruptedException e) {
		}
		newProject.open(progressMonitor);

		// If no module model exists after the reopen, a CoreException is thrown. performFinish
		// turns its message into an error dialog.
		final ModuleModel model = ProjectManager.getInstance().getModuleModel(newProject);

		if (model == null) {
			throw new CoreException(Activator.createErrorStatus("Failed creating IIZI Module Project"));
		}
		// wait a limited time for the module model to complete loading.
		for (int i = 30; --i >= 0;) {
			if (model.hasCompletedLoading()) {
				break;
			}

			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// ignore, repeat...
			}
		}

		if (useTextTables) {
			page2.createTextFiles(model, resourcesMap);
		}
		feedback.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				feedback.updateFeedBack("Opening created items...");
				// Reveal runs before the text files are added to folders, so only the project
				// itself is revealed.
				CommonNavigatorEx.selectReveal(folders.toArray());
				if (useTextTables) {
					folders.addAll(List.of(page2.getCreatedFiles()));
					page2.openTablesInParallel(feedback.getDisplay(), feedback.getDialogShell());
				}
			}
		});
		// Runs on the calling thread after the UI-thread block has returned.
		page1.openPanelEditors(feedback);
	}

	@Override
	public boolean canFinish() {
		// page2 counts only when page1 asks for text tables.
		if (!page1.isPageComplete()) {
			return false;
		} else if (!page1.useTextTables) {
			return true;
		}
		return page2.isPageComplete();
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}
}
