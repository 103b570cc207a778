package com.zaltenex.vs.link;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * Class that implements capabilities of specific VirtualSpace component links.
 */
public abstract class VSLinkInfo<VSCOMP extends IVSComponent> {

    public abstract Class<VSCOMP> getVSClass();

    final boolean accepts(IVSComponent candidate) {
        // Subclasses are chosen by runtime type, so a component may be accepted by several link
        // infos.
        return getVSClass().isInstance(candidate);
    }

    final boolean isLinked(PropCnr source, IVSComponent candidate) {
        // Unchecked cast, valid only after accepts returned true for the candidate.
        return isAlreadyLinked(source, (VSCOMP)candidate);
    }

    /**
     * Override if the source is to be included as a link operation but cannot be because it is already linked.
     */
    protected abstract boolean isAlreadyLinked(PropCnr source, VSCOMP component);

    /**
     * Returns the message to show if the already linked check returns true.
     */
    protected String getAlreadyLinkedMessage() {
        return "Component is already linked";
    }

    /**
     * Returns the message to show if there is no component to link.
     */
    protected String getNoComponentsMessage() {
        return "No linking operation remains to perform";
    }


    /**
     * Returns whether multiple components are supported.
     * An operation like setting a field reference does not support multiple components.
     */
    protected abstract boolean isMultipleComponentsSupported();

    /**
     * Override and return false if the link is allowed to show a dialog.
     * By default this returns true.
     */
    protected boolean isSkipDialogAllowed() {
        return true;
    }

    /**
     * Override if the operations can be children with selections.
     * By default returns null.
     */
    protected VSSubLinkInfo getSubOperations() {
        return null;
    }

    /**
     * Returns the image that should be shown in the dialog.
     */
    final Image getOperationImage(PropCnr source, IVSComponent singleComponent) {
        DesignerProp component = ((IPropDesigner) singleComponent).getDesigner();
        return component.getCNImage(0);
    }

    /**
     * Returns a description of the operation which will be shown in the dialog.
     */
    final String describeOperation(PropCnr source, IVSComponent component) {
        // Unchecked cast; callers pass only components that were accepted earlier.
        return getOperation(source, (VSCOMP)component);
    }

    protected abstract String getOperation(PropCnr source, VSCOMP component);


    /**
     * Performs the operation.
     */
    final PropCnr applyLink(PropCnr source, ArrayList<IVSComponent> components, VSSubLinkInfo subLinkInfo, PropCnr topParent, ComplexOperation operation) {
        // Raw-type double cast to reinterpret the list; the elements were filtered with accepts
        // beforehand.
        PropCnr topParentMatch =  runOperation(source, (ArrayList<VSCOMP>)(ArrayList)components, subLinkInfo, topParent, operation);

        // Sub links run after the main operation and get its returned PropCnr as their topParent.
        if (subLinkInfo != null) {
            // Also fills the enabled array the first time; it must be called before enabled is
            // read.
            VSLinkInfo<?>[] vslinkInfos = subLinkInfo.getSubLinkInfos();
            int index = 0;
            int count = vslinkInfos.length;
            while (index < count) {
                if (subLinkInfo.enabled[index]) {
                    // Sub links get no subLinkInfo of their own, so they do not run these sub
                    // operations again.
                    vslinkInfos[index].applyLink(source, components, null, topParentMatch, operation);
                }
                index++;
            }
        }

        return topParentMatch;
    }

    protected abstract PropCnr runOperation(PropCnr source, ArrayList<VSCOMP> components, VSSubLinkInfo subLinkInfo, PropCnr topParent, ComplexOperation operation);

}
