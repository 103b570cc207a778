// Stand-in for the runtime library type com.galvedor.app.BuildException (no registry serves it).
package com.galvedor.app;

/**
 * A build that failed for a reason given in its message (an input or output failure of the build).
 */
public class BuildException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
