/*
 * Links a source container to an EditorVirtualSpace in one of two modes. In participant mode,
 * runOperation moves the source into the target space's participants, out of any previous space,
 * and keeps a VSParticipant prop pointing at the target. In reference mode, it only stores or
 * updates a VSReference prop. The atom selects which prop is used. The no-argument constructor
 * picks Atom.VIRTUALSPACE and participant mode.
 */
package com.zaltenex.vs.link;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

public class VSLinkVirtualSpace extends VSLinkInfo<EditorVirtualSpace> {

    private final Atom atom;
    private final boolean isParticipant;

    public VSLinkVirtualSpace(Atom atom, boolean isParticipant) {
        this.atom = atom;
        this.isParticipant = isParticipant;
    }

    public VSLinkVirtualSpace() {
        this.atom = Atom.VIRTUALSPACE;
        this.isParticipant = true;
    }

    @Override
    public Class<EditorVirtualSpace> getVSClass() {
        return EditorVirtualSpace.class;
    }

    @Override
    protected boolean isAlreadyLinked(PropCnr source, EditorVirtualSpace comp) {
        VSReference vsAction = source.getProp(atom, VSReference.class);
        // Linked only when the VirtualSpace of the reference under atom is this exact component
        // object.
        return vsAction != null && vsAction.getVirtualSpace() == comp;
    }

    @Override
    protected String getOperation(PropCnr source, EditorVirtualSpace component) {
        DesignerProp designer = ((IPropDesigner) source).getDesigner();
        String proposedPropName = component.getReferencePropName();
        // Unlike the action and field links, the source text is not quoted here.
        String description = designer.getCNDescriptionType() + " " + designer.getCNText(0);

        VSReference vsReference = source.getProp(atom, VSReference.class);
        // A non-empty existing reference produces Replace or Change wording; otherwise Add or Set
        // is used.
        if (vsReference != null && !vsReference.getReference().isEmpty()) {
            String currentPropName = vsReference.getReference();
            return isParticipant
                    ? "Replace " + description + " VirtualSpace participant from " + currentPropName + " to " + proposedPropName
                    : "Change " + description + " VirtualSpace reference from " + currentPropName + " to " + proposedPropName;
        }

        return isParticipant
                ? "Add " + description + " as VirtualSpace participant to " + proposedPropName
                : "Set " + description + " VirtualSpace reference to " + proposedPropName;
    }

    @Override
    protected boolean isMultipleComponentsSupported() {
        return false;
    }

    @Override
    protected PropCnr runOperation(PropCnr source, ArrayList<EditorVirtualSpace> components, VSSubLinkInfo subLinkInfo, PropCnr topParent, ComplexOperation operation) {

        EditorVirtualSpace singleComponent = components.get(0);
        String proposedPropName = singleComponent.getReferencePropName();
        if (isParticipant) {
            // Participant mode requires the source to implement IVSParticipant, or this cast
            // fails.
            IVSParticipant participant = (IVSParticipant) source;
            VSParticipant vsParticipant = source.getProp(atom, VSParticipant.class);
            if (vsParticipant != null) {
                VirtualSpace vs1 = vsParticipant.getVirtualSpace();
                if (vs1 != null) {
                    // The source is first removed from its previous space through the operation,
                    // and that space is queued for verification.
                    vs1.getParticipantsHolder().remove(participant, operation);
                    PropHelper.queueVerify(vs1);
                }
                operation.setPropValue(vsParticipant, proposedPropName);
            } else {
                vsParticipant = new VSParticipant(atom);
                try {
                    // The new prop's value is set directly before the operation adds it; a
                    // PropException here is treated as impossible.
                    vsParticipant.setPropValue(proposedPropName);
                } catch (PropException e) {
                    throw new InternalError("Shouldn't be", e);
                }
                operation.addProp(source, vsParticipant);
            }

            EditorVirtualSpace vs = singleComponent;
            // Registration in the new space also goes through the operation, so removal and
            // addition form one composite edit.
            vs.getParticipantsHolder().add(participant, operation);

            // Both the source and the new space are queued for verification.
            PropHelper.queueVerify(source);
            PropHelper.queueVerify(vs);
        } else {
            // Reference mode adds a missing VSReference or updates the existing one through the
            // operation.
            VSReference vsReference = source.getProp(atom, VSReference.class);
            if (vsReference == null) {
                vsReference = new VSReference(atom, proposedPropName);
                operation.addProp(source, vsReference);
            } else {
                operation.setPropValue(vsReference, proposedPropName);
            }
        }

        return null;
    }

}
