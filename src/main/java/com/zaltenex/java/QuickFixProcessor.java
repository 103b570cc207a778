/*
 * Quick fix processor that offers nothing: hasCorrections always returns false and getCorrections
 * always returns null.
 */
package com.zaltenex.java;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;
import org.eclipse.jdt.ui.text.java.IQuickFixProcessor;

public class QuickFixProcessor implements IQuickFixProcessor
{	@Override
	public boolean hasCorrections(ICompilationUnit iCompilationUnit, int i)
	{	return false;
	}

	@Override
	public IJavaCompletionProposal[] getCorrections(IInvocationContext invocationContext, IProblemLocation[] iProblemLocations) throws CoreException
	{	return null;
	}
}
