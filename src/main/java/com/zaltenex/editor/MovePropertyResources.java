/*
 * Checks and performs moves of designer properties (files or sub-folders) into a target folder.
 * Both entry points run the same check, which returns the first error message or null.
 * performMoveProperties then gathers the resources and the projects on both sides and wraps them
 * in a MoveResourcesOperation that refreshes those projects after execute, undo and redo. It runs
 * that operation through the workbench operation history in a background user job.
 */
package com.zaltenex.editor;

import com.zaltenex.project.ModuleFolder;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;

import java.util.HashSet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.MoveResourcesOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class MovePropertyResources {

	/**
	 * Validates whether properties (primary files/sub-dirs) can be moved.
	 * @param props Properties to be moved
	 * @param target Target folder property to move to
	 * @return <code>null</code> if moving properties is valid, otherwise an error string
	 */
	public static String validateMoveProperties(final GProp<?>[] props, final DesignerProp target) {
		return checkMoveProperties(props, target);
	}

	/**
	 * Stops at the first failing property, so only one message is reported; an empty array passes
	 * and yields null.
	 */
	private static String checkMoveProperties(final GProp<?>[] props, final DesignerProp target) {
		if (!(target.getIResource() instanceof IFolder)) {
			return "Target is not a folder";
		}
		IFolder targetFolder = (IFolder) target.getIResource();
		ModuleFolder targetIIZIFolder = target.getFolder();
		if (targetIIZIFolder == null) {
			return "Target is not in IIZI Module Folder";
		}

		// Every moved resource name must end with the target module folder's extension: with
		// ".abc", "x.abc" passes and "x.txt" is rejected, while an empty extension accepts any
		// name.
		String sourceExt = targetIIZIFolder.extension;
		for(GProp<?> prop:props) {
			if ( prop.isPropReadOnly() ) {
				return "Property is read-only";
			}
			if (!(prop instanceof IPropDesigner)) {
				return "Property not instanceof IPropDesigner";
			}
			DesignerProp propDpr = ((IPropDesigner)prop).getDesigner();
			if (propDpr.isRoot) {
				return "Module Root cannot be moved";
			}
			if (propDpr.isFolder) {
				return "Module Folder cannot be moved";
			}
			IResource propResource = propDpr.getIResource();
			if (propResource == null) {
				return "No resource for property";
			}
			String mf = propResource.getName();
			if (!sourceExt.isEmpty() && !mf.endsWith(sourceExt)) {
				return "Invalid resource name extension";
			}

			// A same-named file or folder already in the target would collide with the move, so it
			// is refused here.
			if (propResource instanceof IFile) {
				if (targetFolder.getFile(mf).exists()) {
					return "Resource already exists for source file"; 
				}
			} else if (propResource instanceof IFolder) {
				if (targetFolder.getFolder(mf).exists()) {
					return "Resource already exists for source folder";
				}
			} else {
				return "Source is not a file or a folder"; 
			}
		}
		return null;
	}

	public static String performMoveProperties(final Shell shell, GProp<?>[] props, final DesignerProp target) {
		String validateError = checkMoveProperties(props, target);
		if (validateError != null) {
			return validateError;
		}

		int n = props.length;
		final IResource[] resources = new IResource[n];
		// Fills the array from the last index down; the check above has already rejected any
		// property that is not an IPropDesigner or has no resource.
		while (--n >= 0) {
			resources[n] = ((IPropDesigner)props[n]).getDesigner().getIResource();
		}

		// Source and target projects go into a set so each is refreshed once, even when all
		// resources share one project.
		final HashSet<IProject> commonRefreshProjects = new HashSet<>();
		IProject targetProject = target.getIResource().getProject();
		if (targetProject != null) {
			commonRefreshProjects.add(targetProject);
		}

		for(GProp<?> prop:props) {
			if (prop instanceof IPropDesigner) {
				IResource propResource = ((IPropDesigner)prop).getDesigner().getIResource();
				if (propResource != null) {
					IProject propProject = propResource.getProject();
					if (propProject != null) {
						commonRefreshProjects.add(propProject);
					}
				}
			}
		}

		final String operationTitle = (props.length > 0) ? "Move Elements" : "Move Element";
		final MoveResourcesOperation moveOp = new MoveResourcesOperation(
				resources, target.getIResource().getFullPath(), operationTitle) {
			/*
			 * Refreshes the affected projects after each change.
			 */
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable uiInfo) throws ExecutionException {
				IStatus status = super.execute(monitor, uiInfo);
				refreshProjects();
				return status;
			}

			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable uiInfo) throws ExecutionException {
				IStatus status = super.redo(monitor, uiInfo);
				refreshProjects();
				return status;
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable uiInfo) throws ExecutionException {
				IStatus status = super.undo(monitor, uiInfo);
				refreshProjects();
				return status;
			}

			// Refresh errors are ignored, so a failed refresh does not change the status returned
			// by execute, undo or redo.
			private void refreshProjects() {
				for(IProject project: commonRefreshProjects) {
					try {
						project.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						// No action
					}
				}
			}
		};

		Job job = new Job(operationTitle) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					IWorkbench wb = PlatformUI.getWorkbench();
					IOperationHistory history = wb.getOperationSupport().getOperationHistory();
					// Running through the workbench history with the shell's UI info adapter
					// records the move there so it can be undone later.
					return history.execute(moveOp, monitor, WorkspaceUndoUtil.getUIInfoAdapter(shell));
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					// A CoreException cause keeps its own status; any other failure is wrapped in
					// an ERROR status.
					if (cause instanceof CoreException) {
						return ((CoreException) cause).getStatus();
					}
					return new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e);
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				// Matching the title as job family lets callers find, wait for or cancel these
				// jobs by that string.
				return operationTitle.equals(family) || super.belongsTo(family);
			}
		};
		job.setUser(true);
		job.schedule();
		// Null only means the check passed and the job was scheduled; the move's own result
		// arrives later as the job status.
		return null;
	}

}
