// Stand-in for the runtime library type com.galvedor.prop.IPropReference (no registry serves it).
package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * The holder of a {@link PropReference}: tells what kind of reference it is and hears what happens
 * to the reference's target.
 */
public interface IPropReference {

	/**
	 * A kind of reference.
	 */
	interface IRefType {
	}

	/**
	 * The kinds of reference the library knows.
	 */
	enum RefType implements IRefType {
		Annotation
	}

	/**
	 * What happened to the property a reference names.
	 */
	enum ReferenceChangeEvent {
		/** The referenced property is present. */
		FOUND,
		/** A property of that name is present, but of another class than the reference asks for. */
		FOUND_WRONG_CLASS,
		/** The referenced property is gone. */
		BROKEN,
		/** The referenced property was renamed. */
		RENAMED,
		/** The referenced property was moved. */
		MOVED,
		/** The reference was disposed. */
		DISPOSED
	}

	IRefType getReferenceType();

	/**
	 * Tells the holder what happened to the target of its reference.
	 *
	 * @param e the event that caused it: the resolving event, or the rename or move.
	 */
	void onReferenceEvent(PropReference propRef, ReferenceChangeEvent event, GEvent e);

}
