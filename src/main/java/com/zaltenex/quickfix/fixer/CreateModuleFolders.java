/*
 * Creates the folders that a module project's model reports as missing, as one undoable workbench
 * operation run inside a batched workspace call. run looks up the model for the marker's project
 * and stops with a message box when there is no model or no folder list; otherwise it hands the
 * folders to createFolders. The operation's execute creates each absent folder and records it in a
 * set that undo also reads, so undo deletes only folders this operation made, and redo simply runs
 * execute again. Failures are merged into one status, turned into a CoreException and shown in an
 * error dialog.
 */
package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * A quick fixer for creating required folders in an IIZI Module Project.
 * 
 */
@SuppressWarnings("restriction")
public class CreateModuleFolders extends QuickFixAdapter {

	public final static String ID = "CreateModuleFoldersQuickFixer";

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// Get the project of the marker.
		IProject project = marker.getResource().getProject();

		// A null model means the project lacks module nature, which is handled just below.
		ModuleModel model = ProjectManager.getInstance().getModuleModel(project);

		if (model == null) {
			Activator.messageBox("Create Module project folders", "The project is not of IIZI Module Nature, cannot proceed.", SWT.ICON_ERROR | SWT.OK);
			return;
		}

		// Only null is treated as "nothing missing"; an empty array goes on to createFolders,
		// where execute loops zero times and returns OK.
		IFolder[] targets = model.getQuickFixCreateFolders();

		if (targets == null) {
			Activator.messageBox("Create Module project folders", "IIZI Module project does not have missing resources.", SWT.ICON_INFORMATION | SWT.OK);
			return;
		}

		createFolders(Activator.getSomeShell(), "Create Module Folders", targets);
	}

	@Override
	public String getLabel() {
		return "Create Module project folders";
	}

	/**
	 * Creates default folders needed in a Module project.
	 * 
	 * @param shell
	 * @param title
	 * @param targets
	 */
	private static void createFolders(
			final Shell shell,
			final String title,
			final IFolder[] targets) {

		// .. Create the undo operation for the creation of the folders.
		final AbstractOperation op = new AbstractOperation(title) {
			// .. Folders this operation created itself; only these are removed on Undo.
			private final Set<IFolder> created = new HashSet<>();
			// .. Called on Creation.
			@Override
			public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
				IStatus status = null;

				for (IFolder targ : targets) {
					try {
						if (!targ.exists()) {
							// Creating a folder fails when its parent folder does not exist,
							// unless an earlier target in the array created that parent.
							targ.create(true, true, monitor);
							// Recorded only after create succeeds, so a folder that existed
							// beforehand or failed to be created is never deleted by undo.
							created.add(targ);
						}
					} catch (CoreException ce) {
						// Failures merge in order: the first status is kept as is, the second
						// wraps both in a MultiStatus, and later ones are added to it, so three
						// failures A, B, C end as a MultiStatus holding A, B and C.
						if (status == null)
							status = ce.getStatus();
						else if (status instanceof MultiStatus)
							((MultiStatus) status).add(ce.getStatus());
						else
							status = new MultiStatus("com.zaltenex", 0, new IStatus[] { status, ce.getStatus() }, "Failed creating folders", null);
					}
				}
				return status != null ? status : Status.OK_STATUS;
			}

			// .. Called on Redo.
			@Override
			public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
				// Just call anew on Redo.
				return execute(monitor, info);
			}

			// .. Called on Undo.
			@Override
			public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
				IStatus status = null;

				// Undo deletes only the targets this operation created, leaving folders that
				// existed before it ran.
				for (IFolder targ : targets) {
					try {
						// The exists check skips folders already removed by other means since
						// creation.
						if (created.contains(targ) && targ.exists())
							targ.delete(true, monitor);
						// If delete throws, this line is skipped and the folder stays in the set,
						// so a later undo tries again.
						created.remove(targ);
					} catch (CoreException ce) {
						if (status == null)
							status = ce.getStatus();
						else if (status instanceof MultiStatus)
							((MultiStatus) status).add(ce.getStatus());
						else
							status = new MultiStatus("com.zaltenex", 0, new IStatus[] { status, ce.getStatus() }, "Failed creating folders", null);
					}
				}
				return status != null ? status : Status.OK_STATUS;
			}
		};

		// .. Ensure no behind the scenes changes.
		try {
			// With a null scheduling rule and AVOID_UPDATE, resource change notifications are held
			// back until the runnable ends.
			ResourcesPlugin.getWorkspace().run(new ICoreRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					try {
						// .. Perform the operation.
						IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(op, monitor, WorkspaceUndoUtil.getUIInfoAdapter(shell));
						// isOK is true only for OK severity, so warning and cancel results are
						// also logged and raised as errors.
						if (status.isOK()) {
							return;
						}
						ILog.SEVERE(CreateModuleFolders.class, "createFolders failed", status);
						throw new CoreException(status);

					} catch (ExecutionException ee) {
						ILog.SEVERE(CreateModuleFolders.class, "createFolders", ee);

						// Unwrapping the cause lets the dialog show the original resource status
						// instead of a generic one.
						if (ee.getCause() instanceof CoreException)
							throw (CoreException) ee.getCause();

						throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", ee.getMessage(), ee));
					}
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException ce) {
			// Every failure raised inside the runnable reaches this dialog, parented to the same
			// shell given to the undo info.
			ErrorDialog.openError(shell, title, ce.getMessage(), ce.getStatus());
		}
	}
}
