/*
 * Registers one shared parser with JavaManager when initialize is called. The parser identifies
 * itself by the ID "#tp" and its marker type, does nothing when a project is cleaned, and hands
 * every file it is asked about to a new TypeFileProcessor.
 */
package com.zaltenex.java.parser.type;

import com.zaltenex.java.JavaManager;
import com.zaltenex.java.parser.IJavaSourceParser;
import com.zaltenex.java.parser.JavaSourceFileProcessor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;

public class TypeEngine implements IJavaSourceParser<TypesContainer> {

    static final TypeEngine INSTANCE = new TypeEngine();

    public static void initialize() {
        JavaManager.getInstance().addParser(INSTANCE);
    }

    @Override
    public String getID() {
        return "#tp";
    }

    @Override
    public String getMarkerType() {
        return "com.zaltenex.java.type";
    }

    @Override
    public void cleanProject(IProject ip, IJavaProject ijp) {
    }

    @Override
    public JavaSourceFileProcessor<TypesContainer> isHandled(IFile file) {
        // Handle all Java files
        return new TypeFileProcessor(this);
    }
}
