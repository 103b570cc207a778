package com.zaltenex.java.parser.annotation;

/**
 * What happened to the property a reference of an annotation names (see
 * GAnnotation.onReferenceEvent).
 */
public enum ReferenceChangeEvent {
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
