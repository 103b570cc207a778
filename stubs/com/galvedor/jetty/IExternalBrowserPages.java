// Stand-in for the runtime library type com.galvedor.jetty.IExternalBrowserPages (no registry serves it).
package com.galvedor.jetty;

import com.galvedor.comm.PortConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Pages and files the application adds to the web server.
 */
public interface IExternalBrowserPages {
	/** @return true if print writes the target */
	boolean isTargetValid(PortConfig component, String target);

	/** @return true if the target needs an authenticated user */
	boolean doAuthenticate(PortConfig component, String target);

	/**
	 * Writes a target that isTargetValid accepted. A FileNotFoundException answers 404.
	 *
	 * @param absoluteFirstURL the server's URL as the request reached it, e.g. "http://localhost:8080"
	 */
	void print(PortConfig component, PrintWriter writer, String absoluteFirstURL, String target, HttpServletRequest request,
			HttpServletResponse response) throws IOException;

	/**
	 * @param targetModule the first segment of the request path
	 * @param uriToLoad the rest of the path
	 * @return a File to serve, or null
	 */
	Object getFileOrResource(String targetModule, String uriToLoad);

	/** @return a replacement for an application's HTML page, or null to serve it as it is */
	File getCustomizedAppHTML(File appHtmlFile, String absoluteFirstURL, String selectorIdMatch);
}
