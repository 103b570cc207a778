package com.zaltenex.quickfix.fixer;

import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;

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

		// Only logs the resource name; nothing is renamed.
		ILog.WARNING(RenameResource.class, "NOT IMPLEMENTED YET! Resource '" + targ.getName() + "' no longer exist");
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
