/*
 * Rewrites the module project's settings file from the settings container its module model holds
 * in memory. run finds the model, takes the container stored under Atom.SETTINGS in the root
 * container and runs a CreateFileOperation for the file through the workbench operation history,
 * inside a batched workspace call, so the recovery can be undone. Success shows an information
 * box, a CoreException from the operation shows an error dialog, and any other exception,
 * including a missing container, becomes an error message box.
 */
package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.CreateFileOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * A quick fixer for recovering the project settings file .iiziModuleProject in an IIZI Module Project.
 * 
 */
@SuppressWarnings("restriction")
public class RecoverModuleSettings extends QuickFixAdapter {

	public final static String ID = "RecoverModuleSettings";

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// Get the project of the marker.
		IProject project = marker.getResource().getProject();

		ModuleModel model = ProjectManager.getInstance().getModuleModel(project);

		if (model == null) {
			Activator.messageBox("Recover Module project settings file", "The project is not of IIZI Module Nature, cannot proceed.",
					SWT.ICON_ERROR | SWT.OK);
			return;
		}
		Shell shell = Activator.getSomeShell();

		try {
			// A property of another type makes the cast throw, and a null root container throws
			// too; both reach the outer catch and its message box.
			FilePropCnr cnr = (FilePropCnr) model.getRootContainer().getProp(Atom.SETTINGS);
			if (cnr != null) {
				// Set the target file name.
				IFile targ = project.getFile(".iiziModuleProject");
				// The null link location makes this a regular file, not a linked one; its contents
				// are read from the stream built from the container.
				CreateFileOperation op = new CreateFileOperation(targ, null, Activator.createInputStream(cnr),
						"Recover Module project settings file");
				
				try {
					// .. Ensure no behind the scenes changes.
					ResourcesPlugin.getWorkspace().run(new ICoreRunnable() {
						@Override
						public void run(IProgressMonitor monitor) throws CoreException {
							try {
								// .. Perform the operation.
								IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
										.execute(op, monitor, WorkspaceUndoUtil.getUIInfoAdapter(shell));
								// isOK is true only for OK severity, so warning and cancel results
								// are also treated as failures.
								if (status.isOK()) {
									return;
								}
								ILog.SEVERE(RecoverModuleSettings.this.getClass(), "Recover Module project settings file", status);
								// This exception leaves workspace.run and is caught below,
								// skipping the success message.
								throw new CoreException(status);

							} catch (ExecutionException ee) {
								ILog.SEVERE(RecoverModuleSettings.this.getClass(), "Recover Module project settings file", ee);
								// Unwrapping the cause lets the dialog show the original resource
								// status.
								if (ee.getCause() instanceof CoreException)
									throw (CoreException) ee.getCause();
								throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", ee.getMessage(), ee));
							}
						}
					}, null, IWorkspace.AVOID_UPDATE, null);

					// Reached only when workspace.run returns without an exception.
					Activator.messageBox("Recover Module project settings file", "IIZI Module project file has successfully been recovered.", SWT.ICON_INFORMATION | SWT.OK);

				} catch (CoreException ce) {
					ErrorDialog.openError(shell, "Recover Module project settings file", ce.getMessage(), ce.getStatus());
				}
			} else {
				// Thrown so that a missing container is reported by the same outer message box as
				// other failures.
				throw new Exception("Cannot find module settings property container in project.");
			}
		} catch (Exception ex) {
			// The exception message is appended after a blank line to the fixed text.
			Activator.messageBox("Recover Module project settings file", "Failed recovering the IIZI Module project file.\n\nError: " + ex.getMessage(), SWT.ICON_ERROR | SWT.OK);
		}
	}

	@Override
	public String getLabel() {
		return "Recover Module project settings file";
	}

	@Override
	public String getDescription() {
		return "Recovers the module settings file if accidentally removed. The contents of the file is currently in memory and can therefore be written to a new file.";
	}
}
