// Stand-in for the runtime library type com.galvedor.text.KStringException (no registry serves it).
package com.galvedor.text;

/**
 * A text could not be made into a KString.
 */
public class KStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public KStringException(String message) {
		super(message);
	}

}
