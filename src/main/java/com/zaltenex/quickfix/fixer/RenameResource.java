package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.quickfix.QuickFixAdapter;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * A quick fixer for renaming a resource.
 */
public class RenameResource extends QuickFixAdapter {
	/**
	 * Identifier this fixer is registered under.
	 */
	public final static String ID = "RenameResource";

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// .. Locate the file or folder to rename.
		IResource targ = marker.getResource();

		// The explorer's rename, as the Rename command runs it there with the workspace undo context.
		PropHelper.doRename(new StructuredSelection(DesignerProp.getInstance(targ)), new PropUndoRedoAdapter(Activator.getSomeShell(), WorkspaceUndoUtil.getWorkspaceUndoContext()));
	}

	@Override
	public String getLabel() {
		return "Rename the resource";
	}

	@Override
	public String getDescription() {
		// Same description text as OpenProperty.
		return "A resource name must follow a certain pattern in an IIZI Module project. The file or folder extension depends on the file type and cannot be different. A limitation on valid characters also applies.";
	}
}
