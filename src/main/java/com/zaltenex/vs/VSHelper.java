package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.prop.vs.IVSParticipant;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A tool to streamline access to VirtualSpaces.
 */
public class VSHelper {
    /**
     * Get a <code>EditorVirtualSpace</code> from the <code>IVSAccessor</code>.<br>
     * If none is connected and the accessor is an <code>IVSParticipant</code>, the user will be prompted for 
     * connecting an existing or creating a new <code>EditorVirtualSpace</code>.
     * 
     * @param shell Parent shell for dialogs.
     * @param model Model of the module editor session.
     * @param accessor <code>IVSAccessor</code> holding the connection.
     * @param undoRedo Undo/redo handler to get operations.
     * @return The requested <code>EditorVirtualSpace</code>, or null.
     */
    public static EditorVirtualSpace getVirtualSpace(
            final Shell shell,
            final ModuleModel model,
            final IVSAccessor accessor,
            final IPropUndoRedo undoRedo) {
        EditorVirtualSpace space;
        // The cast assumes any connected space is an EditorVirtualSpace; any other type throws
        // ClassCastException. An existing connection is returned without prompting.
        space = (EditorVirtualSpace) accessor.getVirtualSpace();
        if (space != null) {
            return space;
        }
        // Only participants can be prompted and assigned. A plain accessor with no space yields
        // null.
        if (accessor instanceof IVSParticipant) {
            return getVirtualSpace(shell, model, ((IVSParticipant)accessor), undoRedo);
        }
        return null;
    }
    
    /**
     * Get a <code>EditorVirtualSpace</code> from the <code>IVSParticipant</code>.<br>
     * If none is connected the user will be prompted for 
     * connecting an existing or creating a new <code>EditorVirtualSpace</code>.
     * 
     * @param shell Parent shell for dialogs.
     * @param model Model of the module editor session.
     * @param participant <code>IVSParticipant</code> holding the connection.
     * @param undoRedo Undo/redo handler to get operations.
     * @return The requested <code>EditorVirtualSpace</code>, or null if cancelled or not found.
     */
    public static EditorVirtualSpace getVirtualSpace(
            final Shell shell,
            final ModuleModel model,
            final IVSParticipant participant,
            final IPropUndoRedo undoRedo) {
        EditorVirtualSpace space;
        // An existing connection returns at once, so no dialog and no undoable operation are
        // created.
        space = (EditorVirtualSpace) participant.getVirtualSpace();
        if (space != null) {
            return space;
        }
        
        int ix;
        final ApplicationUI appui = ApplicationUI.getInstance();
        MessageDialog md = new MessageDialog(
                shell,
                "Create/Connect VirtualSpace",
                appui.imageVirtualSpace,
                "The VirtualSpace connection is not set for the " + participant.getParticipantType() + "."
                + "\n\n"
                + "Do you wish to Connect to an existing VirtualSpace or to Create and connect to a New VirtualSpace?",
                MessageDialog.QUESTION,
                new String[] { "Connect", "Create", "Cancel" },
                0);
        // The index follows the button order: 0 is Connect, 1 is Create, and 2 is Cancel. Any
        // other result, such as closing the dialog, falls to default and returns null.
        ix = md.open();
        switch (ix) {
            case 0: {
                // Connect
                SelectPropDialog spd = new SelectPropDialog(
                        shell,
                        "Select VirtualSpace for Connection",
                        appui.imageVirtualSpace,
                        model,
                        null,
                        new SelectPropViewerFilter(new Class[] { EditorVirtualSpace.class }),
                        new Class[] { EditorVirtualSpace.class },
                        "",
                        4);
                String reference = spd.open();
                // A null reference means the selection dialog was cancelled.
                if (reference == null) {
                    return null;
                }
                
                GProp propFound = participant.getPropFromReference(reference);
                // A reference that resolves to nothing, or to something other than an
                // EditorVirtualSpace, is logged and aborts with null. In that case no assignment
                // is made.
                if (!(propFound instanceof EditorVirtualSpace)) {
                    ILog.WARNING(VSHelper.class, "Selected VirtualSpace " + reference + " not found!");
                    return null;
                } else {
                    space = (EditorVirtualSpace) propFound;
                }

                break;
            }
                
            case 1: {
                // Create
                NewVirtualSpaceWizard wizVS = new NewVirtualSpaceWizard(false);
                WizardDialog dlg = new WizardDialog(shell, wizVS);
                ix = dlg.open();
                // Any wizard result other than OK aborts before anything is assigned.
                if (ix != WizardDialog.OK) {
                    return null;
                }
                space = wizVS.getVirtualSpace();
                break;
            }
                
            default:
                return null;   //  Cancel
        }
        
        // Assign the VirtualSpace to the participant
        ComplexOperation cop = new ComplexOperation(
                "Assign VirtualSpace to " + participant.getParticipantType(),
                null,
                undoRedo);
        // The assignment is recorded in the complex operation and then executed, which lets it be
        // undone through undoRedo. It happens only after a space has been chosen or created.
        participant.assignVirtualSpace(space, cop);
        PropHelper.executeOperation(shell, cop);
                
        return space;
    }
}
