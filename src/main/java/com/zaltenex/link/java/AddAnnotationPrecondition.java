/*
 * Describes and applies one annotation edit on a Java class or method: it labels its node in the
 * operations tree, writes the annotation when executed and reports what it did as an info status.
 * All settings are final and fixed at construction, so an instance always performs the same edit.
 */
package com.zaltenex.link.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.refactor.RefactorHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;

/**
 * Add annotation to class or method java element.
 *
 */
public class AddAnnotationPrecondition implements ILinkOperation {
    private final IJavaElement element;
    private final String annotationName;
    private final String attributeName;
    private final String value;
    private final boolean replaceExisting;

    public AddAnnotationPrecondition(IJavaElement element, String annotationName, String attributeName, String value, boolean replaceExisting) {
        this.element = element;
        this.annotationName = annotationName;
        this.attributeName = attributeName;
        this.value = value;
        this.replaceExisting = replaceExisting;
    }

    /**
     * Create the navigator node.
     *
     * @param parentNode the parent.
     * @return the node.
     */
    @Override
    public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parentNode) {
        // For a type with annotation Foo and value bar the label reads "Add class annotation Foo
        // referencing bar"; any element that is not an IMethod is labelled as a class.
        ApplicationUI app = ApplicationUI.getInstance();
        return new ItemNavigatorPresentation("Add " + (this.element instanceof IMethod ? "method" : "class") + " annotation " + this.annotationName + " referencing " + this.value, app.getNewImage(app.getImage("annotation_default.gif")), parentNode);
    }

    @Override
    public IStatus isOperationEnabled() {
        return Status.OK_STATUS;
    }

    @Override
    public IStatus executeOperation(ComplexOperation complexOperation) throws CoreException {
        // The source is edited through RefactorHelper at once; complexOperation is not used, so
        // this change is not recorded on it.
        RefactorHelper.addAnnotation(this.element, this.annotationName, this.attributeName, this.value, this.replaceExisting);
        return Activator.createInfoStatus("Added " + (this.element instanceof IMethod ? "method" : "class") + " annotation " + this.annotationName + " referencing " + this.value);
    }

    @Override
    public boolean equalsOp(ILinkOperation operation) {
        // Duplicates are decided by element identity, replaceExisting, annotation name and value;
        // the attribute name is not compared, so two instances differing only there count as equal
        // and the later one is dropped by the run list's duplicate filter.
        if (operation instanceof AddAnnotationPrecondition aap) {
            return this.element == aap.element &&
                    this.replaceExisting == aap.replaceExisting &&
                    this.annotationName.equals(aap.annotationName) &&
                    this.value.equals(aap.value);
        }
        return false;
    }

}
