/*
 * Creates a workspace folder through an undoable workbench operation, then selects the designer
 * property made for it. addPages builds one page rooted at the model's root container.
 * performFinish takes the chosen container's resource and the entered name, hands the folder
 * handle to createFolder, then looks up the matching DesignerProp and selects it in lastViewer
 * when there is one. createFolder runs the operation inside a workspace runnable and turns any
 * failure into a logged error, an error dialog and a null result.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.ILog;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.CreateFolderOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * This wizard lets the user create a new folder.
 */
public class NewFolderWizard extends NewWizard {

	/**
	 * The wizard's id.
	 */
	public static final String WIZARD_ID = NewFolderWizard.class.getName();
	/**
	 * Set in addPages and read in performFinish, so finishing needs addPages to have run first.
	 */
	private NewWizardPage folderPage;

	/**
	 * Constructor.
	 */
	public NewFolderWizard() {
		super("New Folder", "new_folder.png");
	}

	@Override
	public void addPages() {
		folderPage = new NewWizardPage(this, WIZARD_ID + ".page1", "New Folder",
				"Enter folder name and select location.", model, model.getRootContainer(), false);
		addPage(folderPage);
	}

	@Override
	public boolean performFinish() {
		// The chosen container's designer resource is used as the parent folder. The handle made
		// from it and the entered name with extension does not exist until createFolder runs.
		final IFolder newContainer = (IFolder) folderPage.getItemContainer().getDesigner().getIResource();
		final IFolder newFolder = createFolder(newContainer.getFolder(folderPage.getItemNameAndExtension()));

		// Null means createFolder has already logged the failure and shown a dialog, so returning
		// false just keeps the wizard open.
		if (newFolder == null) {
			return false;
		}
		// The property is not created here. It must already exist, made by a workspace listener
		// when the folder appeared, as the error text below says.
		final ResourceDesignerProp newPropirty = DesignerProp.getInstance(newFolder);

		if (newPropirty == null) {
			MessageDialog.openError(getContainer().getShell(), "Internal Error",
					"The background workspace listener did not create an zalteNex Designer instance of the file!");
			return false;
		}
		if (lastViewer != null) {
			lastViewer.setSelection(new StructuredSelection(newPropirty), true);
		}
		return true;
	}

	@SuppressWarnings("restriction")
	private IFolder createFolder(final IFolder newFolder) {
		final Shell shell = getShell();

		try {
			// A null scheduling rule means no rule is taken. AVOID_UPDATE delays resource change
			// notifications until the runnable ends.
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					CreateFolderOperation operation = new CreateFolderOperation(newFolder, null, "Create Folder");

					try {
						final IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport()
								.getOperationHistory();
						// Running through the operation history makes the creation undoable. The
						// UI info adapter gives the operation the shell for any prompts.
						final IStatus status = history.execute(operation, monitor, WorkspaceUndoUtil
								.getUIInfoAdapter(shell));

						// A status that is not OK is logged and rethrown, so the outer catch shows
						// it in the error dialog.
						if (!status.isOK()) {
							ILog.SEVERE(NewFolderWizard.this.getClass(), "performOperations failed", status);
							throw new CoreException(status);
						}
					} catch (ExecutionException e) {
						ILog.SEVERE(NewFolderWizard.this.getClass(), "performOperations", e);
						// A CoreException cause is rethrown as is, so its own status message
						// reaches the dialog. Other causes are wrapped in a new error status.
						final Throwable cause = e.getCause();

						if (cause instanceof CoreException) {
							throw (CoreException) cause;
						}
						throw new CoreException(Activator.createErrorStatus("Failed creating folder", e));
					}
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
			// Reached only when the runnable finished without throwing.
			return newFolder;
		} catch (CoreException e) {
			final String message = "Failed creating folder: " + e.getStatus().getMessage();

			ILog.SEVERE(getClass(), message, e);
			MessageDialog.openError(shell, "Folder Creation Error", message);
			return null;
		}
	}
}
