// Stand-in for the runtime library type com.galvedor.js.build.HTMLSourcesManager (no registry serves it).
package com.galvedor.js.build;

import com.galvedor.jetty.IntegratedWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the sources of HTML pages ({@link HTMLSourceInfo}) and builds ("compresses") a page:
 * its style sheets and scripts joined into one built file each.
 */
public class HTMLSourcesManager {
	private static final Map<IntegratedWebServer, HTMLSourcesManager> managers = new HashMap<>();

	private final IntegratedWebServer server;
	private final ISourceResolver resolver;
	private final Map<File, HTMLSourceInfo> infos = new HashMap<>();

	private HTMLSourcesManager(IntegratedWebServer server, ISourceResolver resolver) {
		this.server = server;
		this.resolver = resolver;
	}

	/** The manager of the web server, made with the resolver on first call. */
	public static synchronized HTMLSourcesManager getInstance(IntegratedWebServer server, ISourceResolver resolver) {
		return managers.computeIfAbsent(server, s -> new HTMLSourcesManager(s, resolver));
	}

	public synchronized HTMLSourceInfo getHTMLSourceInfo(File htmlFile) throws IOException {
		File f = htmlFile.getCanonicalFile();
		HTMLSourceInfo info = infos.get(f);
		if (info == null)
			infos.put(f, info = new HTMLSourceInfo(f, server));
		return info;
	}

	/**
	 * Joins the page's style sheets into its built .css file and its scripts into its built .js
	 * file, in the web server's work directory.
	 *
	 * @param overwrite build even if the built files exist
	 * @param local the build for pages loaded from this machine (else for remote ones)
	 */
	public void compressHTMLFile(File webRoot, IntegratedWebServer server, boolean overwrite, String htmlName, boolean local)
			throws IOException {
		HTMLSourceInfo info = getHTMLSourceInfo(new File(webRoot, htmlName));
		if (!overwrite && info.isCompressedConfigPresent(local))
			return;
		HTMLSourceInfo.Config src = info.getSourceConfig();
		File css = info.getBuildFile(local, ".css"), js = info.getBuildFile(local, ".js");
		if (css == null || js == null)
			throw new IOException("The web server has no work directory for built files");
		File dir = new File(webRoot, htmlName).getParentFile();
		write(css, src.cssList, dir);
		write(js, src.jsList, dir);
	}

	private void write(File target, Iterable<String> paths, File dir) throws IOException {
		target.getParentFile().mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String path : paths) {
			File f = path.startsWith("$") ? resolver.resolveSourcePath(path) : new File(dir, path);
			if (!f.isFile())
				throw new IOException("Source \"" + path + "\" is not found");
			out.writeBytes(Files.readAllBytes(f.toPath()));
			out.write('\n');
		}
		Files.write(target.toPath(), out.toByteArray());
	}
}
