package com.zaltenex.link.java;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.IPropCnr;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IMethod;

/**
 * Interface that classes may implement to accept links to methods.
 *
 */
public interface IJavaMethodLinkEnabler extends ILinkCapable, IPropCnr {
    /**
     * Return true if method reference annotation types exist and linkData has a method source.
     * @param linkData link data.
     * @return true if capable.
     */
    default boolean isMethodLinkCapable(LinkData linkData) {
        // Without annotation types, method links are refused even when a method source is present.
        AnnotationType[] annotationTypes = getMethodReferenceAnnotationTypes();
        if (annotationTypes.length > 0) {
            // One IMethod source, or a source that adapts to IMethod, is enough.
            for (IAdaptable source : linkData.getSources()) {
                if (source instanceof IMethod ||
                        source.getAdapter(IMethod.class) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    default IStatus isLinkCapable(LinkData linkData) {
        if (isMethodLinkCapable(linkData)) {
            return Status.OK_STATUS;
        } else {
            return STATUS_LINK_NOT_SUPPORTED;
        }
    }

    /**
     * Return the class link enabler.
     * @return the class link enabler.
     */
    IJavaClassLinkEnabler getJavaClassLinkEnabler();
    /**
     * Override to configure different annotations than the superclass.
     *
     * @return array of the method reference annotation types; method links are only supported if not empty.
     */
    AnnotationType[] getMethodReferenceAnnotationTypes();

    default void addMethodLinkOperations(LinkData linkData, Collection<ILinkOperation> operations) {
        // The same annotation-type check as isMethodLinkCapable, so no operations are made when
        // linking is refused.
        if (getMethodReferenceAnnotationTypes().length > 0) {
            for (IMethod source : linkData.getSources(IMethod.class)) {
                operations.add(new MethodLinkOperation(source, this));
            }
        }
    }


    /**
     * Return the relative method annotation reference.
     *
     * @return relative method annotation reference.
     */
    String getRelativeMethodAnnotationReference();

    /**
     * Override to configure different operations than the superclass.
     * Allow subclasses to have this as common and additional for a run.
     *
     * @param linkData link source and targets.
     * @return collection of operations to perform.
     */
    @Override
    default Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
        // A fresh list, so overriding methods can add more operations to it.
        ArrayList<ILinkOperation> operations = new ArrayList<>();
        addMethodLinkOperations(linkData, operations);
        return operations;
    }
}
