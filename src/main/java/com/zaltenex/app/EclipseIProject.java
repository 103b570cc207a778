/*
 * Presents an Eclipse workspace project as an IIDirectory so builder code can walk it like a plain
 * directory tree. The project's on-disk location is resolved once to a canonical File and cached,
 * and getFullPath and the equality check both go through that cache. Listing wraps each
 * non-derived file and folder member in its own adapter, so traversal below the project continues
 * through those wrappers.
 */
package com.zaltenex.app;

import com.galvedor.app.builder.IIDirectory;
import com.galvedor.app.builder.IIResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class EclipseIProject implements IIDirectory {
	
	private IProject project;
	
	/**
	 * Null until getFile first succeeds; after that the same canonical File is returned on every
	 * call.
	 */
	private File canonicalFile;
	
	public EclipseIProject(IProject project) {
		this.project = project;
	}

	public String getFullPath() throws IOException {
		return getFile(null).getPath();
	}

	public File getFile(Object object) throws IOException {
		if (canonicalFile == null) {
			IPath path = project.getLocation();
			// A project without a file-system location cannot be resolved, so the lookup fails
			// here and nothing is cached; the next call tries again.
			if (path == null) {
				throw new FileNotFoundException("Project " + project.getName() + " is not found");
			}
			// Canonical form removes '.' and '..' segments and resolves links, so two routes to
			// the same folder give equal paths.
			canonicalFile = path.toFile().getCanonicalFile();
		}
		return canonicalFile;
	}

	@Override
	public List<IIResource> listDirectory(Object object) throws IOException {
		var result = new ArrayList<IIResource>();
		try {
			// Members that are neither files nor folders are skipped, and so is derived build output.
			for (IResource resource : project.members(IContainer.EXCLUDE_DERIVED)) {
				if (resource instanceof IFile) {
					result.add(new EclipseIFile((IFile) resource));
				} else if (resource instanceof IFolder) {
					result.add(new EclipseIFolder((IFolder) resource));
				}
			}
			
		} catch (CoreException e) {
			throw new IOException("Failed getting directory '" + getFullPath() + "' contents");
		}
		return result;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public String getName() {
		return project.getName();
	}
	
	@Override
	public boolean equals(Object obj) {
		try {
			// Matches any IIResource with the same full path; a failing path lookup on either side
			// yields false rather than an exception.
			if (obj instanceof IIResource && ((IIResource)obj).getFullPath().equals(getFullPath())) {
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
