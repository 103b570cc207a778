// Stand-in for the runtime library type com.galvedor.prop.GUnitException (no registry serves it).
package com.galvedor.prop;

/**
 * A text that is no valid unit (size) value.
 */
public class GUnitException extends Exception {

	private static final long serialVersionUID = 1L;

	public GUnitException(String message) {
		super(message);
	}

}
