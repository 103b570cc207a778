// Stand-in for the runtime library type com.galvedor.run.BuilderError (no registry serves it).
package com.galvedor.run;

/**
 * A problem found in runtime builder settings.
 */
public class BuilderError {
	public final boolean isError;
	/** Where the problem is, e.g. the setting's name. */
	public final String location;
	public final String error;

	public BuilderError(boolean isError, String location, String error) {
		this.isError = isError;
		this.location = location;
		this.error = error;
	}
}
