// Stand-in for the runtime library type com.galvedor.BaseModules (no registry serves it).
package com.galvedor;

/**
 * The base modules of a project and their directories.
 */
public enum BaseModules {

	TEXT("text");

	private final String moduleDirectory;

	BaseModules(String moduleDirectory) {
		this.moduleDirectory = moduleDirectory;
	}

	public String getModuleDirectory() {
		return moduleDirectory;
	}

}
