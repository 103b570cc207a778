package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.JavaManager;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

public class AnnotationsEngine
	implements IJavaSourceParser<AnnotationsContainer>
{
	/**
	 * Single shared instance; the container annotations use it through initialize.
	 */
	final static AnnotationsEngine INSTANCE = new AnnotationsEngine();

	/**
	 * Register this parser with the Java manager.
	 */
	public static void initialize()
	{
		// Must be called once at start-up, or no source file is handed to this parser.
		JavaManager.getInstance().addParser(INSTANCE);
	}


	/**
	 * Get a unique key that identifies this parser.
	 */
	public String getID()
	{
		// Key that identifies this parser among those registered with the Java manager.
		return "#ap";
	}


	/**
	 * Returns the unique type of marker used to indicate errors and warnings in the Java IDE.
	 */
	public String getMarkerType()
	{
		return "com.zaltenex.java.annotation";
	}


	/**
	 * Cleanup of resources held for the given project; nothing is held here.
	 */
	public void cleanProject(IProject project, IJavaProject javaProject)
	{
	}

	/**
	 * Returns a new processor for the given file.
	 */
	public JavaSourceFileProcessor<AnnotationsContainer> isHandled(IFile file)
	{
		// Every file is accepted, and each call gets a fresh processor.
		return new ReferenceAnnotationProcessor(this);
	}
}
