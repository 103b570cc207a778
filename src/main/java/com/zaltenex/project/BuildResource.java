/*
 * Wraps a workspace file or folder for build processing, with its path, its module folder, an
 * optional resource delta and a lazily found parent property container. The two path constructors
 * take a project-relative path; the delta constructor takes the full path from the delta and works
 * out whether the resource is a file. compareTo orders instances by path string. The static
 * helpers turn a delta's kind and flags into readable text for toString.
 */
package com.zaltenex.project;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

public class BuildResource implements Comparable<BuildResource> {
	final IFolder folder;
	final IFile file;
	/**
	 * Always the same object as whichever of folder or file is non-null; isFile tells which one it
	 * is.
	 */
	final IResource resource;
	final boolean isFile;
	/** Module folder where resource exists. */
	ModuleFolder moduleFolder;
	/** Can be null! */
	IResourceDelta delta;
	private PropCnr container;
	PropCnr propContainer;
	String path;
	String note;

	/**
	 * The delta and moduleFolder stay null here, so the delta checks below return false and this
	 * instance must not reach the moduleFolder branch of getParentContainer.
	 */
	BuildResource(IFolder folder, String projPath) {
		this.folder = folder;
		path = projPath;
		isFile = false;
		file = null;
		resource = folder;
	}

	BuildResource(IFile file, String projPath) {
		this.file = file;
		path = projPath;
		isFile = true;
		folder = null;
		resource = file;
	}

	/**
	 * Any resource that is not a file must be a folder, otherwise the cast throws a
	 * ClassCastException; the path is the full workspace path.
	 */
	BuildResource(IResourceDelta delta, ModuleFolder moduleFolder) {
		this.delta = delta;
		this.moduleFolder = moduleFolder;
		resource = delta.getResource();
		path = resource.getFullPath().toString();
		if (resource instanceof IFile) {
			file = (IFile)resource;
			isFile = true;
			folder = null;
		}
		else {
			isFile = false;
			file = null;
			folder = (IFolder)resource;
		}
	}

	boolean isEmptyMarker() {
		return (file != null && file.getName().equals(".empty"));
	}

	DesignerProp getDesignerProp() {
		return DesignerProp.getInstance(resource);
	}

	PropCnr getParentContainer() {
		// The result is cached once found; a null result is looked up again on the next call.
		if (container == null) {
			int ind = path.lastIndexOf('/');
			// A path without '/', such as "name" rather than "sub/name", means the resource sits
			// directly in the module folder, so that folder's container is the parent; this
			// requires moduleFolder to be set.
			if (ind < 0) {
				// a property is the parent!
				assert resource.getParent().equals(moduleFolder.getDirectory()) : "Parent property is not module folder " + moduleFolder.name + " for path " + path + ", moduleFolder-Directory = "
					+ moduleFolder.getDirectory() + ", resource = " + resource;
				container = moduleFolder.getContainer();
			} else {
				DesignerProp prop = DesignerProp.getInstance(resource.getParent());
				assert prop != null : "getParentContainer failed: resource " + resource + " parent " + resource.getParent() + " has no property reference";
				if (prop != null)
					container = prop.getPropCnr();
			}
		}
		return container;
	}

	public boolean hasBeenReplacedAndMoved() {
		if (delta != null) {
			// Both bits must be set; REPLACED alone or MOVED_TO alone gives false.
			return (delta.getFlags() & (IResourceDelta.REPLACED | IResourceDelta.MOVED_TO)) == (IResourceDelta.REPLACED | IResourceDelta.MOVED_TO);
		}
		return false;
	}

	@Override
	public int compareTo(BuildResource o) {
		// Plain string order, so "a/b" sorts before "a/c" and a folder's path sorts before the
		// paths under it.
		return path.compareTo(o.path);
	}

	@Override
	public String toString() {
		String s = "'" + path + (isFile ? "', file" : "', folder");
		return delta != null ? (s + getString(delta)) : s;
	}

	public boolean isFolderSettingsFile() {
		return (isFile && file.getName().equals(".iiziFolder"));
	}

	public static String getString(IResourceDelta rd) {
		String s = "";
		// Any other kind adds no text.
		switch (rd.getKind()) {
		case IResourceDelta.ADDED:
			s += ", added";
			break;
		case IResourceDelta.REMOVED:
			s += ", removed";
			break;
		case IResourceDelta.CHANGED:
			s += ", changed";
			break;
		}
		int flags = rd.getFlags();
		if ((flags & IResourceDelta.MOVED_FROM) != 0)
			s += ", movedFrom " + rd.getMovedFromPath();
		if ((flags & IResourceDelta.MOVED_TO) != 0)
			s += ", movedTo " + rd.getMovedToPath();
		// The moved flags are reported above with their paths; getFlagString appends the remaining
		// flags.
		s += getFlagString(rd.getFlags());
		return s;
	}

	public static String getFlagString(int flags) {
		// Flags are appended in a fixed order; for example, CONTENT|MARKERS gives ", content,
		// markers", and no known flag gives "".
		String s = "";
		if ((flags & IResourceDelta.CONTENT) != 0)
			s += ", content";
		if ((flags & IResourceDelta.REPLACED) != 0)
			s += ", replaced";
		if ((flags & IResourceDelta.DERIVED_CHANGED) != 0)
			s += ", derivedChanged";
		if ((flags & IResourceDelta.ENCODING) != 0)
			s += ", encoding";
		if ((flags & IResourceDelta.TYPE) != 0)
			s += ", type";
		if ((flags & IResourceDelta.SYNC) != 0)
			s += ", sync";
		if ((flags & IResourceDelta.MARKERS) != 0)
			s += ", markers";
		if ((flags & IResourceDelta.LOCAL_CHANGED) != 0)
			s += ", localChanged";
		return s;
	}
}
