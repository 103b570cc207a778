/*
 * Callback for being told which project's classpath has changed.
 */
package com.zaltenex.java.classpath;

import org.eclipse.core.resources.IProject;

public interface IClasspathChangeListener {
    void onClasspathChanged(IProject project);
}
