/*
 * Links a source container to an EditorVSField through a VSFieldReference prop stored under the
 * atom given at construction. The already-linked test, the dialog text and the change made by
 * runOperation all read that prop. The change is recorded through the supplied ComplexOperation.
 */
package com.zaltenex.vs.link;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSFieldReference;

import java.util.ArrayList;

public class VSLinkField extends VSLinkInfo<EditorVSField> {

    private final Atom atom;

    public VSLinkField(Atom atom) {
        this.atom = atom;
    }

    @Override
    public Class<EditorVSField> getVSClass() {
        return EditorVSField.class;
    }

    @Override
    protected boolean isAlreadyLinked(PropCnr source, EditorVSField comp) {
        VSFieldReference vsField = source.getProp(atom, VSFieldReference.class);
        // Counts as linked only when the stored reference targets this exact component object.
        return vsField != null && vsField.getVSTarget() == comp;
    }

    @Override
    protected String getOperation(PropCnr source, EditorVSField component) {
        DesignerProp designer = ((IPropDesigner) source).getDesigner();
        String proposedPropName = component.getReferencePropName();
        // Example: a description type Label with text Name gives Label "Name".
        String description = designer.getCNDescriptionType() + " " + '\"' + designer.getCNText(0) + '\"';

        VSFieldReference vsField = source.getProp(atom, VSFieldReference.class);
        // An empty stored reference is treated like a missing one and gets the Set wording.
        if (vsField == null || vsField.getReference().isEmpty()) {
            return "Set " + description + " reference to VS field " + proposedPropName;
        }
        return "Change " + description + " reference VS field from " + vsField.getReference() + " to " + proposedPropName;
    }

    @Override
    protected boolean isMultipleComponentsSupported() {
        return false;
    }

    @Override
    protected PropCnr runOperation(PropCnr source, ArrayList<EditorVSField> components, VSSubLinkInfo subLinkInfo, PropCnr topParent, ComplexOperation operation) {

        // Only the first component is used; any others in the list are ignored.
        EditorVSField singleComponent = components.get(0);
        // The stored name is relative to the component's own virtual space, unlike the name shown
        // by getOperation.
        String proposedPropName = singleComponent.getRelativePropName(singleComponent.getVirtualSpace());
        VSFieldReference vsField = source.getProp(atom, VSFieldReference.class);
        if (vsField == null) {
            // A missing reference is added and an existing one updated, both through the operation
            // so they form one composite edit.
            vsField = new VSFieldReference(atom, proposedPropName);
            operation.addProp(source, vsField);
        } else {
            operation.setPropValue(vsField, proposedPropName);
        }

        // Returning null gives sub links a null top parent.
        return null;
    }

}
