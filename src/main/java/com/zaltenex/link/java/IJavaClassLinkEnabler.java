package com.zaltenex.link.java;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.IClassReferenceOwner;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;

/**
 * Interface that classes implement to accept links to Java classes.
 *
 */
public interface IJavaClassLinkEnabler extends ILinkCapable, IPropDesigner, IClassReferenceOwner {
    default boolean isClassLinkCapable(LinkData linkData) {
        // A source qualifies if it is an IType or adapts to one; one matching source is enough.
        for (IAdaptable source : linkData.getSources()) {
            if (source instanceof IType ||
                    source.getAdapter(IType.class) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    default IStatus isLinkCapable(LinkData linkData) {
        if (isClassLinkCapable(linkData)) {
            return Status.OK_STATUS;
        } else {
            // Returns the shared "not supported" status when no class source exists.
            return STATUS_LINK_NOT_SUPPORTED;
        }
    }

    default void addClassLinkOperations(LinkData linkData, Collection<ILinkOperation> operations) {
        // Adds one ClassLinkOperation per IType source, so several classes produce several
        // operations on the same enabler.
        for (IType source : linkData.getSources(IType.class)) {
            operations.add(new ClassLinkOperation(source, this));
        }
    }


    /**
     * Override to configure different operations than the superclass.
     * Adds the operations to set the class link, together with their dependent operations.
     *
     * @param linkData link source and targets.
     * @return collection of operations to perform.
     */
    @Override
    default Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
        // A fresh list on each call lets callers add their own operations to it.
        ArrayList<ILinkOperation> operations = new ArrayList<>();
        addClassLinkOperations(linkData, operations);
        return operations;
    }

    @Override
    EditorClassReference getClassReference(String name, boolean createIfNotFound);

}
