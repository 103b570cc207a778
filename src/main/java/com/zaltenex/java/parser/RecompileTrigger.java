package com.zaltenex.java.parser;

import org.eclipse.jdt.core.ICompilationUnit;

/**
 * Hook for retriggering compilation of a compilation unit.
 */

public class RecompileTrigger
{
    /**
     * Currently does nothing.
     */
    
    public static void triggerRecompile(ICompilationUnit cu)
    {
    }
}
