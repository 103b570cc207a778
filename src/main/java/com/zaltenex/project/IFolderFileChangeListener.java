/*
 * Callbacks for file and folder adds, moves, content changes and removals, each able to throw
 * CoreException.
 */
package com.zaltenex.project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

/** Notification of changes to a folder */
public interface IFolderFileChangeListener {
	void onFileAdded(IFile file) throws CoreException;

	/**
	 * FileChangesCollection passes the file at its new location first and the one it moved from
	 * second.
	 */
	void onFileMoved(IFile newFile, IFile oldFile) throws CoreException;

	void onFileChanged(IFile file, int flags) throws CoreException;

	void onFileRemoved(IFile file) throws CoreException;

	void onFolderAdded(IFolder folder) throws CoreException;

	void onFolderMoved(IFolder newFolder, IFolder oldFolder) throws CoreException;

	void onFolderRemoved(IFolder folder) throws CoreException;
}
