/*
 * Remembers a selected item as its container participant plus its atom, so the item is looked up
 * again when a selection is applied after undo or redo.
 */
package com.zaltenex.editor.complex;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

public class ContainerSelection {
	
	private final ContainerParticipant participant;
	private final Atom atom;
	
	public ContainerSelection(ContainerParticipant participant, Atom atom) {
		this.participant = participant;
		this.atom = atom;
	}
	
	/**
	 * Returns null instead of throwing when the participant's container path no longer resolves.
	 */
	public GProp<?> getItem() {		
		try {
			PropCnr container = participant.getPropCnr();
			return container.getProp(atom);
		} catch (PropException e) {
			return null;
		}
	}
}
