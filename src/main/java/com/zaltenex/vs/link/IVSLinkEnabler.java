/*
 * Decides whether a designer property can be linked to the selected VirtualSpace components and,
 * when asked, carries out the links. attempVSLink files each selected component under the first
 * link kind from getVSLinkInfo that accepts it. It then stops after the check, applies the links
 * directly when allowed, or opens VSLinkDialog. performLink is the last step for both the direct
 * path and the dialog's OK button. A null return means success; any other value is a message.
 */
package com.zaltenex.vs.link;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

import java.util.ArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.widgets.Shell;

/**
 * IVSLinkEnabler are able to operate as source for VirtualSpace links.
 */
public interface IVSLinkEnabler {

    /**
     * Shared zero-length array an implementer can return from getVSLinkInfo; attempVSLink then
     * reports that linking is not enabled.
     */
    public static final VSLinkInfo<?>[] EMPTY_VSLINK_INFO = new VSLinkInfo<?>[0];

    /**
     * Returned when the dialog closes without OK, so callers can tell a cancel from a validation
     * message.
     */
    public static final String OPERATION_CANCELED = "Operation canceled";

    /**
     * Sets the dialog model to skip showing the dialog.
     */
    public static void configureSkipDialog(IPropUndoRedo propUndoRedo) {
        // Marks the shell with the flag that attempVSLink reads before choosing the direct path;
        // getShell must return an SWT Shell or the cast fails.
        Shell shell = (Shell) propUndoRedo.getShell();
        shell.setData("noDialog", Boolean.TRUE);
    }

    /**
     * DesignerProp can implement this to indicate VirtualSpace link information.
     */
    public VSLinkInfo<?>[] getVSLinkInfo();

    /**
     * Opens a dialog that asks the user if the operation can be performed.
     *
     * If this method returns
     *     null - OK
     *     not null - Error message
     */
    default String attempVSLink(boolean doLink, GProp<?>[] selectedProps, String parentMenuText, IPropUndoRedo undoRedo) {
        // Checked only when assertions are enabled; the cast to PropCnr below also requires this
        // object to be a PropCnr.
        assert this instanceof IPropDesigner : "Not a Designer Property!";

        VSLinkInfo<?>[] vslinkInfos = getVSLinkInfo();
        int count = vslinkInfos.length;
        if (count == 0) {
            return "VS-linking support is not enabled";
        }

        // Can only handle VS components at the moment.
        for (GProp<?> selectedProp : selectedProps) {
            // One non-VS element rejects the whole selection; an empty selection passes here and
            // ends at the no-link message below.
            if (!(selectedProp instanceof IVSComponent)) {
                return "Element must be a VS component";
            }
        }

        // See if there are any points where linking needs to happen.
         ArrayList<IVSComponent>[] linkableComponents = new ArrayList[count];
        PropCnr source = (PropCnr) this;
        for (GProp<?> prop : selectedProps) {
            IVSComponent vsComponent = (IVSComponent) prop;
            // The break after a match files each component under the first accepting kind only.
            // Example: with kinds [A, B], where c1 is accepted by both and c2 by B only,
            // linkableComponents = [[c1], [c2]]. A component that no kind accepts is dropped
            // silently.
            for (int vsLinkIndex = 0; vsLinkIndex < count; vsLinkIndex++) {

                VSLinkInfo<?> vsLinkInfo = vslinkInfos[vsLinkIndex];
                if (vsLinkInfo.accepts(vsComponent)) {
                    // One existing link aborts the whole attempt with that kind's message.
                    if (vsLinkInfo.isLinked(source, vsComponent)) {
                        return vsLinkInfo.getAlreadyLinkedMessage();
                    }

                    ArrayList<IVSComponent> vsComponentArray = linkableComponents[vsLinkIndex];
                    if (vsComponentArray == null) {
                        vsComponentArray = new ArrayList<>();
                        linkableComponents[vsLinkIndex] = vsComponentArray;
                    }
                    vsComponentArray.add(vsComponent);
                    break;
                }
            }
        }

        // If there are no points where we can link return an error.
        boolean hasNone = true;
        for (int index = linkableComponents.length; --index >= 0;) {
            if (linkableComponents[index] != null) {
                hasNone = false;
                break;
            }
        }
        if (hasNone) {
            if (count == 1) {
                return vslinkInfos[0].getNoComponentsMessage();
            }

            return "No linking operation can be performed that is supported of is not yet done";
        }

        // Don't want to perform a link but instead just check.
        if (!doLink) {
            // Check-only mode: every validation above has passed but nothing is changed.
            return null;
        }

        boolean allowNoDialog = true;
        ArrayList<VSLinkInfo<?>> finVSLinkInfos = new ArrayList<>();
        ArrayList<ArrayList<IVSComponent>> finVSComponents = new ArrayList<>();
        // Compacts the used slots into parallel lists in their original order, so index i means
        // the same link in all three lists; the dialog and performLink rely on this.
        for (int index = 0; index < count; index++) {
            if (linkableComponents[index] != null) {
                finVSLinkInfos.add(vslinkInfos[index]);
                finVSComponents.add(linkableComponents[index]);
                allowNoDialog &= vslinkInfos[index].isSkipDialogAllowed();
            }
        }
        ArrayList<VSSubLinkInfo> subLinkInfos = new ArrayList<>();
        for (VSLinkInfo<?> vslinkInfo : finVSLinkInfos) {
            // A null from getSubOperations is kept so the lists stay aligned; applyLink then runs
            // no sub links.
            subLinkInfos.add(vslinkInfo.getSubOperations());
        }

        Shell parentShell = (Shell) undoRedo.getShell();
        // Dialog is skipped only if every used kind allows it and the shell carries the
        // configureSkipDialog flag.
        if (allowNoDialog && Boolean.TRUE.equals(parentShell.getData("noDialog"))) {
            ComplexOperation finOperation = new ComplexOperation(parentMenuText, null, undoRedo);
            performLink(parentShell, source, finVSLinkInfos, subLinkInfos, finVSComponents, finOperation);
            PropHelper.executeOperation(((Shell) undoRedo.getShell()), finOperation);
            return null;
        }

        // On OK the dialog applies the ticked links itself, so only the outcome is mapped here.
        boolean confirmed = new VSLinkDialog(
                (Shell) undoRedo.getShell(), source, finVSLinkInfos, subLinkInfos, finVSComponents, (IUndoContext) undoRedo.getUndoContext()).showAndWait();
        if (confirmed) {
            return null;
        }
        return OPERATION_CANCELED;
    }


    /**
     * Actually perform the linking operation.
     */
    static void performLink(Shell shell, PropCnr source, ArrayList<VSLinkInfo<?>> finVSLinkInfos, ArrayList<VSSubLinkInfo> subLinkInfos, ArrayList<ArrayList<IVSComponent>> finVSComponents, ComplexOperation finOperation) {
        // The three lists are read by one shared index; an empty or null component list skips that
        // kind.
        int index = 0;
        for (VSLinkInfo<?> finVSLinkInfo : finVSLinkInfos) {
            ArrayList<IVSComponent> liveComponents = finVSComponents.get(index);
            if (liveComponents != null && !liveComponents.isEmpty()) {
                finVSLinkInfo.applyLink(source, liveComponents, subLinkInfos.get(index), null, finOperation);
            }
            index++;
        }
    }

}
