// Stand-in for the runtime library type com.galvedor.jetty.IWSFileProviderServer (no registry serves it).
package com.galvedor.jetty;

import java.io.File;

/**
 * Provides files for request paths the web server does not find itself.
 */
@FunctionalInterface
public interface IWSFileProviderServer {
	/**
	 * @param context the request path, e.g. "/-JavaDoc-/index.html"
	 * @return the file, or null if this provider has none for the path
	 */
	File getFile(String context);
}
