// Stand-in for the runtime library type com.galvedor.jetty.WSHelper (no registry serves it).
package com.galvedor.jetty;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Web server helpers.
 */
public class WSHelper {
	/** Logs the web server's file lookups; set with the system property "com.galvedor.jetty.debug". */
	public static final boolean DEBUG = Boolean.getBoolean("com.galvedor.jetty.debug");

	/**
	 * Checks an external server URL: protocol http or https, a host name, an optional port, and no
	 * path, query or fragment, e.g. "https://example.com:8443".
	 *
	 * @return null if valid, otherwise what is wrong
	 */
	public static String validateExternalHostName(String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return "Invalid URL: " + e.getMessage();
		}
		String scheme = uri.getScheme();
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
			return "The URL must start with http:// or https://";
		if (uri.getHost() == null || uri.getHost().isEmpty())
			return "The URL must contain a host name";
		if (uri.getPort() == 0 || uri.getPort() > 65535)
			return "Invalid port number " + uri.getPort();
		String path = uri.getRawPath();
		if ((path != null && !path.isEmpty() && !path.equals("/")) || uri.getRawQuery() != null || uri.getRawFragment() != null)
			return "The URL must not contain a path, query or fragment";
		if (uri.getRawUserInfo() != null)
			return "The URL must not contain a user name or password";
		return null;
	}
}
