/*
 * Links one Java type to the class reference held by an enabler. The constructor inspects the
 * type's annotations once and, when the enabler demands an annotation, queues an
 * AddAnnotationPrecondition as a dependent. isOperationEnabled reports whether the link is already
 * in place, and executeOperation sets or creates the reference on the complex operation.
 * Duplicates are matched by enabler and type identity.
 */
package com.zaltenex.link.java;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.refactor.RefactorHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;

class ClassLinkOperation implements ILinkOperation {

    private final IJavaClassLinkEnabler enabler;
    private final IType type;
    /**
     * Read once here and reused for the node label, the already-linked test and the value written
     * into the reference.
     */
    private final String fullyQualifiedName;
    private final ArrayList<ILinkOperation> dependentOperations = new ArrayList<>();

    ClassLinkOperation(IType type, IJavaClassLinkEnabler moduleCNR) {
        this.type = type;
        this.enabler = moduleCNR;
        this.fullyQualifiedName = type.getFullyQualifiedName();
        String requiredAnnotation = this.enabler.getClassReferenceRequiredAnnotation(null);
        String propertyName = this.enabler.getReferencePropName();
        // With no required annotation the operation gets no dependent at all.
        if (requiredAnnotation != null) {
            if (this.enabler.isClassReferenceAnnotationBackReferenceRequired(null)) {
                // A null result from checkAnnotation is what isOperationEnabled treats as already
                // linked, so a non-null result queues an edit that replaces the existing
                // annotation with one whose ref attribute names the property.
                if (JavaHelper.checkAnnotation(type, requiredAnnotation, "ref", propertyName) != null) {
                    this.dependentOperations.add(new AddAnnotationPrecondition(type, requiredAnnotation, "ref", propertyName, true));
                }
            } else if (!JavaHelper.hasAnnotation(type, requiredAnnotation)) {
                this.dependentOperations.add(new AddAnnotationPrecondition(type, requiredAnnotation, "ref", propertyName, false));
            }
        }
    }

    @Override
    public List<ILinkOperation> getDependentOperations() {
        return this.dependentOperations;
    }

    @Override
    public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parentNode) {
        return new ItemNavigatorPresentation("Link class " + this.fullyQualifiedName + " to " + this.enabler.getDesigner().getCNDescriptionType(), ApplicationUI.getInstance().imageClass, parentNode);
    }

    @Override
    public IStatus isOperationEnabled() {
        ClassReference ref = this.enabler.getClassReference(null, false);
        // The remaining checks only run when the reference already names this exact class; no
        // reference, or one naming another class, always lets the link go ahead.
        if (ref == null || !this.fullyQualifiedName.equals(ref.getString())) {
            return Status.OK_STATUS;
        }
        String requiredAnnotation = this.enabler.getClassReferenceRequiredAnnotation(null);
        if (requiredAnnotation == null) {
            return Status.OK_STATUS;
        }
        if (this.enabler.isClassReferenceAnnotationBackReferenceRequired(null)) {
            return JavaHelper.checkAnnotation(this.type, requiredAnnotation, "ref", this.enabler.getReferencePropName()) == null ? Activator.createInfoStatus("Class is already linked")
                                                                                                                             : Status.OK_STATUS;
        } else {
            return JavaHelper.hasAnnotation(this.type, requiredAnnotation) ? Activator.createInfoStatus("Class is already linked")
                                                                         : Status.OK_STATUS;
        }
    }

    @Override
    public IStatus executeOperation(ComplexOperation complexOperation) throws CoreException {
        String propName = this.enabler.getDesigner().getCNDescriptionType();
        EditorClassReference classRef = this.enabler.getClassReference(null, true);
        // A parent means the reference already sits in the property tree; one without a parent was
        // just created by getClassReference(null, true) and must be filled in and attached below.
        if (classRef.getParent() != null) {
            // The class linked so far, when another one, gives up its annotation naming this property.
            IType linked = this.type.getJavaProject().findType(classRef.getString(""));
            String requiredAnnotation = this.enabler.getClassReferenceRequiredAnnotation(null);
            // The previously linked class loses its annotation only when it is found in this
            // type's project, is a different type, an annotation is required, and checkAnnotation
            // returns null for it; removeAnnotation runs immediately rather than through
            // complexOperation.
            if (linked != null && !linked.equals(this.type) && requiredAnnotation != null && JavaHelper.checkAnnotation(linked, requiredAnnotation, "ref", this.enabler.getReferencePropName()) == null) {
                RefactorHelper.removeAnnotation(linked, requiredAnnotation);
            }
            // The new value goes through complexOperation so it becomes part of the operation the
            // wizard executes.
            complexOperation.setPropValue(classRef, this.fullyQualifiedName);
            return Activator.createInfoStatus("Updated " + propName + " " + this.enabler.getReferencePropName() + " class to " + this.fullyQualifiedName);
        } else {
            // The fresh reference is filled in directly before addProp hands it to the complex
            // operation; the cast means the enabler must also be a PropCnr or a ClassCastException
            // is thrown.
            classRef.setPropValue(this.fullyQualifiedName);
            classRef.setRequiredInterface(this.enabler.getClassReferenceImplementsInterface(null));
            classRef.setRequiredClassAnnotation(this.enabler.getClassReferenceRequiredAnnotation(null));
            complexOperation.addProp((PropCnr) this.enabler, classRef);
            return Activator.createInfoStatus("Added " + propName + " " + this.enabler.getReferencePropName() + " class to " + this.fullyQualifiedName);
        }
    }

    @Override
    public boolean equalsOp(ILinkOperation operation) {
        if (operation instanceof ClassLinkOperation) {
            ClassLinkOperation op = (ClassLinkOperation) operation;
            // Identity rather than equals: the same type reached through two different IType
            // instances is not treated as a duplicate.
            return this.enabler == op.enabler && this.type == op.type;
        } else {
            return false;
        }
    }
}
