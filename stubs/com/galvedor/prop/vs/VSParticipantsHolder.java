// Stand-in for the runtime library type com.galvedor.prop.vs.VSParticipantsHolder (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropCnr;

/**
 * The participants of a VirtualSpace (child {@link Atom#PARTICIPANTS}): one
 * {@link VSParticipantReference} per participant.
 */
public class VSParticipantsHolder extends PropCnr {
	
	/**
	 * Number tried first for the name of the next entry, so that entries added through one
	 * operation (added only when it runs) get different names.
	 */
	private int nextEntry = 1;
	
	public VSParticipantsHolder() {
	}
	
	public VSParticipantsHolder(Atom name) {
		super(name);
	}
	
	@Override
	public VSParticipantsHolder clone() {
		try {
			return (VSParticipantsHolder) super.clone();
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	private Atom newEntryAtom() {
		for (;;) {
			Atom a = Atom.get("p" + (nextEntry++));
			if (!containsProp(a)) {
				return a;
			}
		}
	}
	
	/**
	 * The entry of the participant with the reference name, or null.
	 */
	private VSParticipantReference find(String reference) {
		for (GProp<?> p : getProps()) {
			if ((p instanceof VSParticipantReference) && reference.equals(((VSParticipantReference) p).getReference())) {
				return (VSParticipantReference) p;
			}
		}
		return null;
	}
	
	/**
	 * Adds an entry for the participant, through the operation when one is given; false when it is
	 * listed already.
	 */
	public boolean add(IVSParticipant participant, IComplexOperation operation) {
		String reference = participant.getReferencePropName();
		if (find(reference) != null) {
			return false;
		}
		IComplexOperation.addProp(operation, this, new VSParticipantReference(newEntryAtom(), reference));
		return true;
	}
	
	/**
	 * Removes the entry of the participant, through the operation when one is given; false when it
	 * is not listed.
	 */
	public boolean remove(IVSParticipant participant, IComplexOperation operation) {
		return remove(participant.getReferencePropName(), operation);
	}
	
	/**
	 * Removes the entry of the participant with the reference name, through the operation when one
	 * is given; false when it is not listed.
	 */
	public boolean remove(String reference, IComplexOperation operation) {
		VSParticipantReference entry = find(reference);
		if (entry == null) {
			return false;
		}
		IComplexOperation.removeProp(operation, entry);
		return true;
	}
	
}
