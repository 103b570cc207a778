// Stand-in for the runtime library type com.galvedor.prop.ui.AbstractUICompRelativeReference (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;

/**
 * A reference resolved relative to the UI component holding it. It keeps the id of the component
 * its target was resolved for; a copy of the component gets a new id, so the copy's references drop
 * theirs ({@link #resetComponentID()}) and are resolved again.
 */
public abstract class AbstractUICompRelativeReference<TARGET extends IPropCnr> extends AbstractReference<TARGET> {

	/** Id of the component the target was resolved for, null when not resolved. */
	protected String componentID;

	public AbstractUICompRelativeReference() {
	}

	public AbstractUICompRelativeReference(Atom atom) {
		super(atom);
	}

	/**
	 * Forgets the component the target was resolved for.
	 */
	public void resetComponentID() {
		componentID = null;
	}

}
