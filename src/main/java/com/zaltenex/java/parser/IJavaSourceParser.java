package com.zaltenex.java.parser;

import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

/**
 * A class that implements this interface is able to handle a certain file(s) in a project. 
 */

public interface IJavaSourceParser<PROP extends GProp<?>>
{
    /**
     * Returns a type string used as id for this engine plugin. 
     */
    
    String getID();
    
    /**
     * Returns a non-null string that is the type of markers that are created.
     */
    
    String getMarkerType();
    
    /**
     * Returns the processor for the file if this engine plugin handles it.
     */
    
    JavaSourceFileProcessor<PROP> isHandled(IFile file);

    /**
     * Cleans up all resources belonging to the project.
     */
    
    void cleanProject(IProject project, IJavaProject javaProject);
}
