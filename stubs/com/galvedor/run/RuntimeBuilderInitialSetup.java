// Stand-in for the runtime library type com.galvedor.run.RuntimeBuilderInitialSetup (no registry serves it).
package com.galvedor.run;

import java.io.File;

/**
 * What the user chose when creating a runtime builder.
 */
public class RuntimeBuilderInitialSetup implements Cloneable {
	/** The assets folder, relative to the project. */
	public String assetFolder = "";
	/** The icon with transparency, or null. */
	public File transparentIconFile;
	/** The opaque icon, or null. */
	public File opaqueIconFile;
	/** The text table with the app's texts. */
	public String textTableName = "";

	@Override
	public RuntimeBuilderInitialSetup clone() {
		try {
			return (RuntimeBuilderInitialSetup)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
