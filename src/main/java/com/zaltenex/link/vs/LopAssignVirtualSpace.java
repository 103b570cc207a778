package com.zaltenex.link.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Link operation that moves a participant into a VirtualSpace, updating both participant lists
 * within one complex operation.
 */
public class LopAssignVirtualSpace implements ILinkOperation
{	// members
	private final IVSParticipant participant;
	private final EditorVirtualSpace virtualSpace;
	
	public LopAssignVirtualSpace(IVSParticipant participant, EditorVirtualSpace virtualSpace)
	{
		this.participant = participant;
		this.virtualSpace = virtualSpace;
		// createOperationNode casts the participant to IPropDesigner, so the assertion catches
		// mismatches early when assertions are enabled.
		assert participant instanceof IPropDesigner : "Participant not IPropDesigner";
	}

	@Override
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent)
	{
		IPropDesigner designer = (IPropDesigner)participant;
		String label = "Assign VirtualSpace '" + virtualSpace.getReferencePropName() + "' to " + 
						designer.getDesigner().getCNDescriptionType() + " '"  
						+ designer.getReferencePropName() + "'";
		return new ItemNavigatorPresentation(label, ApplicationUI.getInstance().imageVirtualSpace, parent);
	}

	@Override
	public IStatus isOperationEnabled()
	{
		// Always enabled; a repeated assignment is detected only at execution time.
		return Status.OK_STATUS;
	}

	@Override
	public IStatus executeOperation(ComplexOperation co)
	{	// the previous VirtualSpace, read before the assignment replaces it
		VirtualSpace space = participant.getVirtualSpace();
		// check if already assigned to
		// assignVirtualSpace returning false means nothing changed, so no holders are touched and
		// only an info status is returned.
		if (!participant.assignVirtualSpace(virtualSpace, co))
			return Activator.createInfoStatus("VirtualSpace already set");
		// remove from the previous VirtualSpace; the identity check keeps the new space from being
		// removed from its own holder.
		if (space != null && space != virtualSpace)
		{
			space.getParticipantsHolder().remove(participant, co);
			PropHelper.queueVerify(space);
		}
		virtualSpace.getParticipantsHolder().add(participant, co);
		// All affected containers are queued for verification so stale references are rechecked
		// after the change.
		PropHelper.queueVerify((PropCnr)participant);
		PropHelper.queueVerify(virtualSpace);
		return Activator.createInfoStatus("Assigned " + virtualSpace.getReferencePropName() + 
				" VirtualSpace participant to " + participant.getReferencePropName());
	}
	
	@Override
	public boolean equalsOp(ILinkOperation op)
	{
		if (op instanceof LopAssignVirtualSpace)
		{	// check for the same link
			LopAssignVirtualSpace other = (LopAssignVirtualSpace)op;
			if (this.participant == other.participant && this.virtualSpace == other.virtualSpace)
				return true;
		}
		return false;
	}
}
