// Stand-in for the runtime library type com.galvedor.prop.PropTypeException (no registry serves it).
package com.galvedor.prop;

/**
 * A value of the wrong type for a property.
 */
public class PropTypeException extends PropException {

	private static final long serialVersionUID = 1L;

	public PropTypeException(GProp<?> prop, String message) {
		super(prop, message);
	}

}
