// Stand-in for the runtime library type com.galvedor.app.CancelException (no registry serves it).
package com.galvedor.app;

public class CancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super("Cancelled");
	}

	public CancelException(String message) {
		super(message);
	}
}
