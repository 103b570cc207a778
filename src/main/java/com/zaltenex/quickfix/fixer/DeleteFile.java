/*
 * Quick fix that deletes the file a marker is attached to; it logs instead when the resource is
 * not a file or no longer exists, and shows the failure status in a message box when deletion
 * throws.
 */
package com.zaltenex.quickfix.fixer;

import com.zaltenex.Activator;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A quick fixer for deleting a file.
 */
public class DeleteFile extends QuickFixAdapter {
	public final static String ID = "DeleteFile";

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.IQuickFix#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		// .. Locate the file to delete.
		IResource targ = marker.getResource();
		// Folders, projects and other non-file resources are only logged; nothing is deleted.
		if (!(targ instanceof IFile)) {
			ILog.SEVERE(DeleteFile.class, "Resource '" + targ.getName() + "' is not a file");
			return;
		}
		if (targ.exists()) {
			try {
				// force=true deletes the file even when it is out of sync with the file system.
				targ.delete(true, new NullProgressMonitor());
			} catch (CoreException e) {
				Activator.statusMessageBox(null, "Delete file error", "Failed deleting the file.", e.getStatus());
			}
		} else {
			ILog.WARNING(DeleteFile.class, "File '" + targ.getName() + "' no longer exist");
		}
	}

	@Override
	public String getLabel() {
		return "Delete the file";
	}
}
