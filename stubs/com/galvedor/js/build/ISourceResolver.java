// Stand-in for the runtime library type com.galvedor.js.build.ISourceResolver (no registry serves it).
package com.galvedor.js.build;

import java.io.File;

/**
 * Finds the file of a source path written in an HTML page.
 */
public interface ISourceResolver {
	File resolveSourcePath(String sourcePath);
}
