/*
 * Moves workspace resources like the Eclipse move operation it extends, but builds the undoable
 * step itself. That step carries a caller-chosen title, or the standard move title when the title
 * is null, and the undo context taken from the IPropUndoRedo.
 */
package com.zaltenex.editor;

import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.undo.AbstractWorkspaceOperation;
import org.eclipse.ui.ide.undo.MoveResourcesOperation;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

/**
 * Same as {@link org.eclipse.ui.actions.MoveFilesAndFoldersOperation} but
 * with a user defined undo/redo context and an optional title.
 */
public class MoveFilesAndFoldersOperation extends org.eclipse.ui.actions.MoveFilesAndFoldersOperation {

	private final IUndoContext undoContext;
	private final String title;

	public MoveFilesAndFoldersOperation(String title, IPropUndoRedo undoRedo) {
		super((Shell) undoRedo.getShell());
		this.title = title;
		undoContext = (IUndoContext) undoRedo.getUndoContext();
	}

	@Override
	protected AbstractWorkspaceOperation getUndoableCopyOrMoveOperation(final IResource[] resources, final IPath destination) {
		AbstractWorkspaceOperation wop =  new MoveResourcesOperation(
				resources,
				destination,
				(title != null) ? title: IDEWorkbenchMessages.CopyFilesAndFoldersOperation_moveTitle);
		// With no context from IPropUndoRedo, the operation is returned without an added context.
		if (undoContext != null) {
			wop.addContext(undoContext);
		}
		return wop;
	}
}
