// Stand-in for the runtime library type com.galvedor.prop.PropException (no registry serves it).
package com.galvedor.prop;

/**
 * A failed operation on a property; names the property it happened on.
 */
public class PropException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient GProp<?> prop;

	public PropException(GProp<?> prop, String message) {
		super(message);
		this.prop = prop;
	}

	public PropException(GProp<?> prop, String message, Throwable cause) {
		super(message, cause);
		this.prop = prop;
	}

	/**
	 * @return the property the exception is about (may be null).
	 */
	public GProp<?> getProp() {
		return prop;
	}

}
