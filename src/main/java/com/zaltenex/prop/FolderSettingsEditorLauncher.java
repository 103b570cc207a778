/*
 * Opens the property dialog for a folder when a launch is requested on its settings file. The
 * absolute path is mapped to exactly one workspace file and its extension is checked. The parent
 * folder's designer and its live folder container are then looked up, and the dialog is shown on a
 * single property page.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;

import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class FolderSettingsEditorLauncher implements IEditorLauncher {

	public FolderSettingsEditorLauncher() {
		super();
	}

	@Override
	public void open(IPath absoluteFilePath) {
		URI uri = URIUtil.toURI(absoluteFilePath);
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IFile[] files = workspaceRoot.findFilesForLocationURI(uri);
		// No match, or more than one workspace file for the same location, aborts without
		// feedback.
		if (files.length != 1)
			return;
		IFile fileSystemFile = files[0];
		// The expected extension is the literal with its leading dot dropped, because
		// getFileExtension returns the extension without the dot.
		if (!fileSystemFile.isAccessible() || !".iiziFolder".substring(1).equals(fileSystemFile.getFileExtension()))
			return;

        IContainer folder = fileSystemFile.getParent();
        ResourceDesignerProp designer = DesignerProp.getInstance(folder);
        if (designer == null)
        	return;
        FolderPropCnr cnr = designer.getFolderPropCnr();
        if ((cnr == null) || cnr.isDisposed()) 
        	return;
        Shell shell = Activator.getSomeShell();
        String[] pageIDs = new String[] { "com.zaltenex.project.iiziPropertyPage" };
        // The designer, not the container, is the element handed to the property page.
        PreferenceDialog dlg = PreferencesUtil.createPropertyDialogOn(shell, cnr.getDesigner(), pageIDs[0], null, null);
        dlg.open();
	}
}
