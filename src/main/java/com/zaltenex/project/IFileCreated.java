/*
 * Callback taking one workspace file; it may fail with CoreException.
 */
package com.zaltenex.project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface IFileCreated {
	void onFileCreated(IFile file) throws CoreException;
}
