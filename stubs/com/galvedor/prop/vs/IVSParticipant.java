// Stand-in for the runtime library type com.galvedor.prop.vs.IVSParticipant (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropCnr;

/**
 * A property container (such as a panel) that takes part in a VirtualSpace: it holds a
 * {@link VSParticipant} reference to the space and is listed in the space's participants holder.
 */
public interface IVSParticipant extends IVSAccessor, IPropCnr {
	
	/**
	 * Sets (or adds) the VSParticipant reference of this container to the VirtualSpace using the
	 * operation; false when it already references that space.
	 */
	boolean assignVirtualSpace(VirtualSpace virtualSpace, IComplexOperation operation);
	
	GProp<?> getPropFromReference(String reference);
	
	/**
	 * Kind of participant for display, such as "Panel".
	 */
	String getParticipantType();
	
	/**
	 * Description of the participant for display.
	 */
	String getParticipantDescription();
	
}
