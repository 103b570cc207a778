package com.zaltenex.java.parser;

import com.zaltenex.java.MethodLookup;
import com.galvedor.prop.GProp;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * Abstract base class for java source processors
 *
 */

public abstract class JavaSourceFileProcessor<PROP extends GProp<?>>
{
    private final IJavaSourceParser<PROP> parser;
    public PROP container;
    public ParsedJavaSource javaSource;

    /**
     * Creates a processor for the given parser.
     */
    
    public JavaSourceFileProcessor(IJavaSourceParser<PROP> handler) {
        // The parser is fixed for the life of the processor, and getEngine returns it.
        this.parser = handler;
    }
    abstract public void dispose();
    
    final public IJavaSourceParser<PROP> getEngine() {
        return this.parser;
    }
    
    /**
     * Creates a GProp container to be associated with the JavaSource
     * and this.
     */
    abstract public PROP createPropertyContainer(ParsedJavaSource parsedJavaSource);
    
    /**
     * Sets the source and the container, then calls {@link #onInitialize()}.
     */
    
    public final void initialize(ParsedJavaSource javaSource, GProp<?> container) {
        this.javaSource = javaSource;
        // This is an unchecked cast, so a container of the wrong type only fails later, at the
        // point where a subclass uses it as PROP.
        this.container = (PROP)container;
        // The hook runs only after both fields are set, so onInitialize can rely on javaSource and
        // container.
        this.onInitialize();
    }
    
    /**
     * Called when the JavaSourceFileProcessor has been initialized. The source and container
     * are available.
     */
    
    abstract public void onInitialize();
    
    /**
     * Called when a Java source file has been moved; does nothing by default.
     */
    
    public void onJavaSourceMoved(IFile sourceFile, IFile targetFile, String oldPropName, String newPropName)
    {}
    
    /**
     * Called when a Java source file has been removed; does nothing by default.
     */
    
    public void onJavaSourceRemoved(IFile sourceFile) {}
    
    /**
     * Called on a refactoring change of a type name; does nothing by default.
     */

    public void onRefactoringChange(String type, String oldTypeName, String newTypeName)
    {}
    
    /**
     * Returns whether a reparse is required; false by default.
     */
    
    public boolean isReparseRequired() {
        return false;
    }
    
    /**
     * Called for a restored state of the compilation unit; does nothing by default.
     */
    
    public void onRestoredState(ICompilationUnit compilationUnit, IProgressMonitor monitor) throws CoreException  {}
    
    /**
     * Processes the given compilationUnit and adds or modifies the property with the results.
     *
     * @throws CoreException        when serious errors occurred
     */
    
    public void parse(CompilationUnit resolvedCompilationUnit) throws CoreException {}
    
    /**
     * Hook for performing operations when the reconcile method is invoked.
     */
    
    public void reconcile(ReconcileContext context, CompilationUnit cu){}
    
    /**
     * Sets the restored container clone and calls {@link #onRestoreContainerClone()}.
     */
    
    public final void internalRestoreContainerClone(GProp<?> container)
    {
        // This replaces the container reference but leaves javaSource unchanged, and the same
        // unchecked cast applies.
        this.container = (PROP)container;
        this.onRestoreContainerClone();
    }
    
    /**
     * Called after the container clone has been restored; does nothing by default.
     */
    
    public void onRestoreContainerClone()
    {}

    /**
     * Returns whether a refactoring is required; false by default.
     */
    
    public boolean isRefactorRequired()
    {
        return false;
    }
    
    /**
     * Callback on a refactor commit with the given edit; does nothing by default.
     */
    
    public void onRefactorCommit(MultiTextEdit edit)
    {}
    
    /**
     * Validates a class reference; returns "n/a" by default.
     */
    
    public String validateClass(IType javaType, String requiredInterface, String requiredAnnotationName, 
            String requiredAnnotationMember, String requiredAnnotationValue)
    {
        // The default result is the literal "n/a" and not null, so callers can tell that this
        // processor does no class validation.
        return "n/a";
    }

    /**
     * Validates a method reference; returns null by default.
     */
    
    protected MethodLookup validateMethod(IType type, String methodName, boolean isStatic, 
                    String fullAnnotation, String matchMember, String matchValue, boolean matchWildcard)
    {
        // A null result means this processor does no method lookup.
        return null;
    }
    
    /**
     * By default nothing is added to result.
     */
    protected void getAvailableMethods(ArrayList<String> result, IType type, String classAnnotation, String methodPrefixAnnotation) {
        return;
    }
}
