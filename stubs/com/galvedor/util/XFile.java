// Stand-in for the runtime library type com.galvedor.util.XFile (no registry serves it).
package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class XFile {

	private XFile() {
	}

	/**
	 * @return the whole content of the file.
	 */
	public static byte[] loadFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

}
