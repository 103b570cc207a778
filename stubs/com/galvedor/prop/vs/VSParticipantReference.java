// Stand-in for the runtime library type com.galvedor.prop.vs.VSParticipantReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * The entry of a participant in a VirtualSpace's participants holder: a reference to the
 * participant by its reference name.
 */
public class VSParticipantReference extends AbstractReference<IVSParticipant> {
	
	public VSParticipantReference() {
	}
	
	public VSParticipantReference(Atom name) {
		super(name);
	}
	
	public VSParticipantReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	public VSParticipantReference clone() {
		try {
			return (VSParticipantReference) super.clone();
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { IVSParticipant.class };
	}
	
	/**
	 * The participant: the one found by the last resolution, otherwise looked up now; null when
	 * the reference does not name one.
	 */
	@Override
	public IVSParticipant getTargetReference() {
		IVSParticipant participant = super.getTargetReference();
		if ((participant == null) && !getReference().isEmpty() && !isDisposed()) {
			GProp<?> p = getPropFromReference(getReference());
			participant = (p instanceof IVSParticipant) ? (IVSParticipant) p : null;
		}
		return participant;
	}
	
	/**
	 * The reference name of the participant; empty when not set.
	 */
	public String getReference() {
		return getString("");
	}
	
	/**
	 * The VirtualSpace whose participants holder holds this entry, or null.
	 */
	public VirtualSpace getVirtualSpace() {
		for (PropCnr p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof VirtualSpace) {
				return (VirtualSpace) p;
			}
		}
		return null;
	}
	
}
