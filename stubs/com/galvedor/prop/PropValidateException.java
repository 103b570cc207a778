// Stand-in for the runtime library type com.galvedor.prop.PropValidateException (no registry serves it).
package com.galvedor.prop;

/**
 * A value a property refuses.
 */
public class PropValidateException extends PropException {

	private static final long serialVersionUID = 1L;

	public PropValidateException(GProp<?> prop, String message) {
		super(prop, message);
	}

}
