package com.zaltenex.java.parser;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * Hook for retriggering compilation of a compilation unit.
 */

public class RecompileTrigger
{
    /**
     * Touches the unit's file in a job (callers may hold the resource tree locked), so that the
     * next build compiles it again.
     */
    
    public static void triggerRecompile(ICompilationUnit cu)
    {
        IResource resource = cu.getResource();
        Job job = Job.create("Recompile " + cu.getElementName(), (ICoreRunnable) resource::touch);
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(resource));
        job.schedule();
    }
}
