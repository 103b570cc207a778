// Stand-in for the runtime library type com.galvedor.NotFoundException (no registry serves it).
package com.galvedor;

/**
 * Something referred to was not found.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

}
