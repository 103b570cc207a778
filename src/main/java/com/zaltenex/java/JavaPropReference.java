/*
 * A property reference that resolves against the Java root container of the project of whichever
 * file it is given, caching that container per file.
 */
package com.zaltenex.java;

import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropReference;

import org.eclipse.core.resources.IFile;

public class JavaPropReference extends PropReference 
{	private IFile file;
	private PropCnr propCnr;	
	
	public JavaPropReference(String className, Class<?>[] tags, IPropReference referingReference)
	{	super(null, className, tags, referingReference);
	}

	/** Resolves reference with the Java root container of the provided file's project as the propCnr. */
	
	public int resolve(IFile file, boolean forceResolveRefCnts, GEvent gEvent) 
	{	assert file != null : "File is null";
		
		// A different file forces the reference counts to be re-resolved and the container to be
		// looked up again. Repeating the same file reuses the cached propCnr.
		if (!file.equals(this.file))
		{	forceResolveRefCnts = true;  
			propCnr = JavaManager.getInstance().getJavaProject(file.getProject()).getJavaRootContainer();
			assert propCnr != null : "JavaManager.getJavaPropCnr failed = null";
			this.file = file; 
		}
		
		// Returns -1 when no container is usable, including after the cached one was disposed.
		if (propCnr == null || propCnr.isDisposed())
			return -1;
			
		return super.resolve((GProp)propCnr, forceResolveRefCnts, gEvent);
	}
}
