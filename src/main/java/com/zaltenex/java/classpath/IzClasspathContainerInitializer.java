/*
 * Connects the container kinds to JDT: initialize builds a container for a recognised container
 * path and binds it to one project, while the static helpers edit a project's raw classpath so it
 * holds one container kind, or none at all. Both helpers write the classpath only when they change
 * something, and return whether they did.
 */
package com.zaltenex.java.classpath;

import com.zaltenex.Activator;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * The container initializer for the IIZI libraries.
 */
public class IzClasspathContainerInitializer extends ClasspathContainerInitializer {

	public IzClasspathContainerInitializer() {
	}

	@Override
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
		// An unrecognised path fails with a CoreException, so JDT gets no container for it.
		IzClasspathContainer.Type type = IzClasspathContainer.Type.fromPath (containerPath);
		if (type == null)
			throw new CoreException(Activator.createErrorStatus("Unknown container path: " + containerPath));
		// A fresh container is made for each call and given the project, which lets it read and
		// write persisted paths.
		IzClasspathContainer container = new IzClasspathContainer (type, project.getProject());
		JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project }, new IClasspathContainer[] { container }, null);
	}

	@Override
	public String getDescription(IPath containerPath, IJavaProject project) {
		IzClasspathContainer.Type type = IzClasspathContainer.Type.fromPath (containerPath);
		// Never returns null; an unknown path yields a message naming the path.
		return (type != null) ? type.getDescription() : ("Unknown container path: " + containerPath);
	}
	
	/**
	 * Returns true when the raw classpath was rewritten; e.g. with a SERVER container present and
	 * type RUNTIME, SERVER is removed, RUNTIME is appended at the end and true is returned, while
	 * a lone RUNTIME already present returns false.
	 */
	public static boolean addContainer(IzClasspathContainer.Type type, IJavaProject project, IProgressMonitor monitor) throws CoreException {
		boolean typeFound = false;
		boolean changed = false;
		ArrayList<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(project.getRawClasspath()));
		for (Iterator<IClasspathEntry> i = entries.iterator(); i.hasNext();) {
			IClasspathEntry entry = i.next();
			// Handle broken/null entries
			if (entry == null) {
				changed = true;
				i.remove();
				continue;
			}
			// Matches on path alone, whatever the entry kind, whereas removeContainers accepts
			// only container entries.
			IzClasspathContainer.Type entryType = IzClasspathContainer.Type.fromPath(entry.getPath());
			// Repeated entries of the requested type are all kept.
			if (type.equals(entryType)) typeFound = true;
			else if (entryType != null) {
				// Only one IIZI container type is kept, remove any other
				i.remove();
				changed = true;
			}
		}
		// Null entries removed above also force a rewrite even when the type was already present.
		if (!typeFound || changed) {
			IClasspathEntry addedEntry = null;
			if (!typeFound) {
				addedEntry = JavaCore.newContainerEntry(type.getPath());
				entries.add(addedEntry);
			}
			if (IzClasspathContainer.debug) {
				StringBuilder builder = new StringBuilder("IzClasspathContainerInitializer.addContainer - classpath (type found = ") //$NON-NLS-1$
					.append(typeFound).append(", changed = ").append(changed).append(", added = ").append(addedEntry).append("):"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (IClasspathEntry entry : entries) builder.append("\n - ").append(entry.toString()); //$NON-NLS-1$
				ILog.INFO (IzClasspathContainerInitializer.class, builder.toString());
			}
			project.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), monitor);
			return true;
		}
		else {
			if (IzClasspathContainer.debug) ILog.INFO (IzClasspathContainerInitializer.class, "IzClasspathContainerInitializer.addContainer - classpath (type found, no changes)"); //$NON-NLS-1$
			return false;
		}
	}
	
	public static boolean removeContainers (IJavaProject project, IProgressMonitor monitor) throws CoreException {
		// Reads the classpath as stored on disk, not the in-memory raw classpath used by
		// addContainer.
		ArrayList<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList (project.readRawClasspath()));
		boolean changed = false;
		StringBuilder sb = null;
		if (IzClasspathContainer.debug) sb = new StringBuilder("\n\n-------------\nIzClasspathContainerInitializer.removeContainers, project = ").append (project.getProject().getName()).append (':'); //$NON-NLS-1$
		for (Iterator<IClasspathEntry> i = entries.iterator(); i.hasNext();) {
			IClasspathEntry entry = i.next();
			// Every container entry of any of the three kinds is removed, not just one.
			if (IzClasspathContainer.Type.fromClasspathEntry(entry) != null) {
				if (sb != null) {
					if (!changed) sb.append ("\n - Removing containers:"); //$NON-NLS-1$
					sb.append ("\n   * ").append (entry); //$NON-NLS-1$
				}
				changed = true;
				i.remove();
			}
		}
		// Nothing matched, so the classpath is left unwritten and false is returned.
		if (!changed) {
			if (sb != null) ILog.INFO (IzClasspathContainerInitializer.class, sb.toString());
			return false;
		}
		IClasspathEntry[] entryArray = entries.toArray(new IClasspathEntry[entries.size()]);
		if (sb != null) {
			sb.append ("\n - Remaining entries:"); //$NON-NLS-1$
			for (IClasspathEntry entry : entryArray) sb.append ("\n   + ").append (entry.toString()); //$NON-NLS-1$
			ILog.INFO (IzClasspathContainerInitializer.class, sb.toString());
		}
		project.setRawClasspath (entryArray, monitor);
		return true;
	}

}
