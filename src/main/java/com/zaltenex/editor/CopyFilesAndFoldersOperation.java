package com.zaltenex.editor;

import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.undo.AbstractWorkspaceOperation;
import org.eclipse.ui.ide.undo.CopyResourcesOperation;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

/**
 * Operation to create an operation for moving or copying a file to another
 * location
 *
 */
public class CopyFilesAndFoldersOperation extends org.eclipse.ui.actions.CopyFilesAndFoldersOperation {

	/** The undo context. */
	private final IUndoContext undoContext;
	
	/** The title. */
	private final String title;

	/**
	 * Instantiates a new copy files and folders operation.
	 *
	 * @param operationLabel the operation label
	 * @param undoRedo the undo redo
	 */
	public CopyFilesAndFoldersOperation(String operationLabel, IPropUndoRedo undoRedo) {
		// The IPropUndoRedo must supply a Shell and an IUndoContext, or these casts fail.
		super((Shell) undoRedo.getShell());
		this.title = operationLabel;
		this.undoContext = (IUndoContext) undoRedo.getUndoContext();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.actions.CopyFilesAndFoldersOperation#getUndoableCopyOrMoveOperation(org.eclipse.core.resources.IResource[], org.eclipse.core.runtime.IPath)
	 */
	@Override
	protected AbstractWorkspaceOperation getUndoableCopyOrMoveOperation(IResource[] resourcesToCopy, IPath destination) {
		// Falls back to the default copy title when no label was given.
		AbstractWorkspaceOperation op = new CopyResourcesOperation(resourcesToCopy, destination,
				title != null ? title : IDEWorkbenchMessages.CopyFilesAndFoldersOperation_copyTitle);
		// The copy joins the caller's undo history only when a context exists.
		if (undoContext != null)
			op.addContext(undoContext);
		return op;
	}
}
