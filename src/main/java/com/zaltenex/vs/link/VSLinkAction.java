/*
 * Links a source container to an EditorVSAction through a VSActionReference prop stored under the
 * atom given at construction. isAlreadyLinked and getOperation read that prop to test or describe
 * the link, and runOperation creates or updates it inside the supplied ComplexOperation.
 */
package com.zaltenex.vs.link;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSActionReference;

import java.util.ArrayList;

public class VSLinkAction extends VSLinkInfo<EditorVSAction> {

    private final Atom atom;

    public VSLinkAction(Atom atom) {
        this.atom = atom;
    }

    @Override
    public Class<EditorVSAction> getVSClass() {
        return EditorVSAction.class;
    }

    @Override
    protected boolean isAlreadyLinked(PropCnr source, EditorVSAction comp) {
        VSActionReference vsAction = source.getProp(atom, VSActionReference.class);
        // Counts as linked only when the stored reference targets this exact component object.
        return vsAction != null && vsAction.getVSTarget() == comp;
    }

    @Override
    protected String getOperation(PropCnr source, EditorVSAction component) {
        DesignerProp designer = ((IPropDesigner) source).getDesigner();
        String proposedPropName = component.getReferencePropName();
        // Example: a description type Button with text Save gives Button "Save".
        String description = designer.getCNDescriptionType() + " " + '\"' + designer.getCNText(0) + '\"';

        VSActionReference vsAction = source.getProp(atom, VSActionReference.class);
        // An empty stored reference is treated like a missing one and gets the Set wording.
        if (vsAction == null || vsAction.getReference().isEmpty()) {
            return "Set " + description + " reference to VS action " + proposedPropName;
        }
        return "Change " + description + " reference VS action from " + vsAction.getReference() + " to " + proposedPropName;
    }

    @Override
    protected boolean isMultipleComponentsSupported() {
        return false;
    }

    @Override
    protected PropCnr runOperation(PropCnr source, ArrayList<EditorVSAction> components, VSSubLinkInfo subLinkInfo, PropCnr topParent, ComplexOperation operation) {

        // Only the first component is used; any others in the list are ignored.
        EditorVSAction singleComponent = components.get(0);
        // The stored name is relative to the component's own virtual space, unlike the name shown
        // by getOperation.
        String proposedPropName = singleComponent.getRelativePropName(singleComponent.getVirtualSpace());
        VSActionReference vsAction = source.getProp(atom, VSActionReference.class);
        if (vsAction == null) {
            // Both branches go through the operation, so the change is part of the composite edit.
            vsAction = new VSActionReference(atom, proposedPropName);
            operation.addProp(source, vsAction);
        } else {
            operation.setPropValue(vsAction, proposedPropName);
        }

        // Returning null gives sub links a null top parent.
        return null;
    }

}
