package com.zaltenex.javadoc;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jdt.core.IClasspathAttribute;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds the JavaDoc of the runtime library: the "javadoc/" folder of the plug-in bundle, and the
 * class path attributes naming it for the IIZI class path container.
 */
public class Finder {

	private static final String FOLDER = "javadoc/";

	private static IClasspathAttribute[] classpathAttributes;

	private Finder() {
	}

	/** The address of the JavaDoc root folder in the plug-in bundle. */
	public static URL getRootURL() {
		Bundle bundle = FrameworkUtil.getBundle(Finder.class);
		// Outside OSGi there is no bundle, so the class's code source location, the jar or classes
		// folder, is the base.
		URL base = bundle != null ? bundle.getEntry("/") : Finder.class.getProtectionDomain().getCodeSource().getLocation();
		try {
			// The trailing slash in FOLDER keeps the result a folder, so relative names resolved
			// against it land inside javadoc/.
			return new URL(base, FOLDER);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Invalid JavaDoc root below " + base, e);
		}
	}

	/** The class path attributes set by setClasspathAttributes, or null. */
	public static synchronized IClasspathAttribute[] getClasspathAttributes() {
		return classpathAttributes;
	}

	/** Sets the class path attributes (the JavaDoc location) shared by the class path containers. */
	public static synchronized void setClasspathAttributes(IClasspathAttribute[] attributes) {
		classpathAttributes = attributes;
	}
}
