package com.zaltenex.link.java;

import com.zaltenex.link.ILinkCapable;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;

/**
 * Interface that classes may implement to accept links to multiple interfaces.
 *
 */
public interface IJavaInterfaceLinkEnabler extends ILinkCapable, IPropCnr {
    /**
     * Check if there are IType's in linkData sources.
     * @param linkData link source and targets.
     * @return status.
     */
    @Override
    default IStatus isLinkCapable(LinkData linkData) {
        // The interface definitions are not consulted here; any IType source is enough.
        for (IAdaptable source : linkData.getSources()) {
            if (source instanceof IType ||
            source.getAdapter(IType.class) != null) {
                return Status.OK_STATUS;
            }
        }
        // This uses ILinkCapable's shared "not supported" status.
        return ILinkCapable.STATUS_LINK_NOT_SUPPORTED;
    }

    static public class InterfaceDefinition {
        public final Atom atom;
        public final String implementedInterface;
        public final String prompt;
        public final String description;

        public InterfaceDefinition(Atom atom, String implementedInterface, String prompt, String description) {
            this.atom = atom;
            this.implementedInterface = implementedInterface;
            this.prompt = prompt;
            this.description = description;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof InterfaceDefinition) {
                InterfaceDefinition i = (InterfaceDefinition) o;
                // All four fields must be non-null here, otherwise equals throws.
                return atom.equals(i.atom) &&
                        implementedInterface.equals(i.implementedInterface) &&
                        prompt.equals(i.prompt) &&
                        description.equals(i.description);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Built from the same four fields as equals, so equal definitions hash the same.
            return Objects.hash(atom, implementedInterface, prompt, description);
        }
    }

    InterfaceDefinition[] getInterfaceDefinitions();

    /**
     * Override to configure different operations than the superclass. Allow subclasses to have this as common and additional for a run.
     * @param linkData link source and targets.
     * @return collection of operations to perform.
     */
    @Override
    default Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
        // Every IType source is used, whether or not it is actually an interface.
        ArrayList<IType> interfaces = linkData.getSources(IType.class);
        if (interfaces.isEmpty()) {
            // Returns an immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }
        ArrayList<ILinkOperation> operations = new ArrayList<>();
        for (IType ifinterface : interfaces) {
            // One operation per type, all sharing this enabler.
            operations.add(new InterfaceLinkOperation(ifinterface, this));
        }
        return operations;
    }
}
