// Stand-in for the runtime library type com.galvedor.app.BuildException (no registry serves it).
package com.galvedor.app;

public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
