/*
 * Root property container keyed by atom. It hands out one ParsedJavaSourceContainer per source
 * file and replaces any entry that has been disposed.
 */
package com.zaltenex.java;

import com.zaltenex.java.parser.ParsedJavaSourceContainer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IFile;

public class JavaRootContainer extends PropCnr
{	public JavaRootContainer()
	{	super(Atom.JAVA);
		enablePropHashMap();
	}
	
	ParsedJavaSourceContainer getParsedSourceContainer(IFile file)
	{	if (JavaManager.DEBUG)
			System.err.println(Thread.currentThread() + " JavaRootContainer.getJavaSourcePropCnr: " + file.getFullPath());

		// Locks the tree first, then this container, so the lookup, removal and addition act as
		// one step for concurrent callers.
		synchronized (getTreeLock())
		{	synchronized (this)
			{	Atom atom = ParsedJavaSourceContainer.getAtom(file);

				ParsedJavaSourceContainer javaSourcePropCnr = getProp(atom, ParsedJavaSourceContainer.class);
				// A disposed entry is removed and disposed, so that a fresh container is created
				// below under the same atom.
				if (javaSourcePropCnr != null && javaSourcePropCnr.isDisposed())
				{	if (JavaManager.DEBUG)
						System.err.println("ParsedJavaSourceContainer - C: " + file.getFullPath());
					
					removeProp2(atom);
					javaSourcePropCnr.dispose();
					javaSourcePropCnr = null;
				}
				
				if (javaSourcePropCnr == null)
				{	javaSourcePropCnr = new ParsedJavaSourceContainer(file);
					addProp2(javaSourcePropCnr);
				}
				
				return javaSourcePropCnr;
			}
		}
	}
}
