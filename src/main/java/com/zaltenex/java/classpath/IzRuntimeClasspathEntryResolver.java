/*
 * Turns a container runtime classpath entry into the entries of an IzClasspathContainer built for
 * the matching Type, so those libraries end up on the runtime classpath. Both public resolve
 * methods feed into resolveEntries, differing only in the project they hand over. Any entry that
 * is not a container, or whose path maps to no Type, resolves to the shared empty array rather
 * than null.
 */
package com.zaltenex.java.classpath;

import com.zaltenex.java.classpath.IzClasspathContainer.Type;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.launching.RuntimeClasspathEntry;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IRuntimeClasspathEntryResolver;
import org.eclipse.jdt.launching.IVMInstall;

/**
 * Classpath entry resolver for the IIZI Classpath container.
 * <p/>
 * Based on the IRuntimeClasspathEntry given as input
 * this resolver will return one or more IRuntimeClasspathEntries that should
 * be added to the runtime classpath of the given ILaunchConfiguration. 
 */

public class IzRuntimeClasspathEntryResolver implements IRuntimeClasspathEntryResolver
{
	/**
	 * Shared zero-length result; being empty, it can be returned to every caller without copying.
	 */
	private final static IRuntimeClasspathEntry[] EMPTY_ENTRIES = new IRuntimeClasspathEntry[0];

    @Override
	public IRuntimeClasspathEntry[] resolveRuntimeClasspathEntry(IRuntimeClasspathEntry entry, ILaunchConfiguration configuration)
	{
		// A launch configuration gives no project here, so the container is built with a null
		// project.
		return resolveEntries(entry, null);
	}

    @Override
	public IRuntimeClasspathEntry[] resolveRuntimeClasspathEntry(IRuntimeClasspathEntry entry, IJavaProject project)
	{
		return resolveEntries(entry, project.getProject());
	}

	private IRuntimeClasspathEntry[] resolveEntries(IRuntimeClasspathEntry entry, IProject project) {
		if (entry.getType() == IRuntimeClasspathEntry.CONTAINER)
		{
            // A null Type means the container path is not one of this container's types, which
            // falls through to the empty result.
            Type type = Type.fromPath(entry.getPath());
			
			if (type != null)
			{
	            ArrayList<RuntimeClasspathEntry> runtimeList = new ArrayList<>();
	            IzClasspathContainer ClasspathContainer = new IzClasspathContainer(type, project);
	            
	            for (IClasspathEntry classpathEntry : ClasspathContainer.getClasspathEntries())
	            {
	                // Each container entry is wrapped one-to-one, so the result keeps the
	                // container's entry order.
	                runtimeList.add(new RuntimeClasspathEntry(classpathEntry));		            
				}

	            return runtimeList.toArray(new IRuntimeClasspathEntry[runtimeList.size()]);
			}
		}
		return EMPTY_ENTRIES;
	}

    /**
     * @return null (no special VMInstall)
     */
    
    @Override
	public IVMInstall resolveVMInstall(IClasspathEntry entry) throws CoreException
	{
		return null;
	}
}
