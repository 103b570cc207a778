// Stand-in for the runtime library type com.galvedor.js.build.HTMLSourceInfo (no registry serves it).
package com.galvedor.js.build;

import com.galvedor.jetty.IntegratedWebServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The style sheets, scripts, script modules and settings an HTML page loads: its
 * &lt;link rel="stylesheet" href&gt;, &lt;script src&gt;, &lt;script type="module" src&gt; and
 * &lt;meta name="setting:NAME" content&gt; tags. A page has a compressed configuration when its built
 * files (see {@link HTMLSourcesManager#compressHTMLFile}) exist in the web server's work directory.
 */
public class HTMLSourceInfo {
	/** The sources of one configuration. */
	public static class Config {
		public final List<String> cssList = new ArrayList<>();
		public final List<String> jsList = new ArrayList<>();
		public final List<String> amdList = new ArrayList<>();
		public final Map<String, Object> settings = new LinkedHashMap<>();
	}

	private static final Pattern TAG = Pattern.compile("<(link|script|meta)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

	private final File htmlFile;
	private final IntegratedWebServer server;
	private final Config source = new Config();

	HTMLSourceInfo(File htmlFile, IntegratedWebServer server) throws IOException {
		this.htmlFile = htmlFile;
		this.server = server;
		String html = Files.readString(htmlFile.toPath(), StandardCharsets.UTF_8);
		Matcher m = TAG.matcher(html);
		while (m.find()) {
			Map<String, String> a = new LinkedHashMap<>();
			Matcher am = ATTR.matcher(m.group(2));
			while (am.find())
				a.put(am.group(1).toLowerCase(), am.group(3) != null ? am.group(3) : am.group(4));
			switch (m.group(1).toLowerCase()) {
			case "link":
				if ("stylesheet".equalsIgnoreCase(a.get("rel")) && a.get("href") != null)
					source.cssList.add(a.get("href"));
				break;
			case "script":
				if (a.get("src") != null)
					("module".equalsIgnoreCase(a.get("type")) ? source.amdList : source.jsList).add(a.get("src"));
				break;
			default:
				String name = a.get("name");
				if (name != null && name.startsWith("setting:") && a.get("content") != null)
					source.settings.put(name.substring(8), a.get("content"));
			}
		}
	}

	/** The name of a built file of the page, e.g. "page-build-local.js". */
	String getBuildName(boolean local, String extension) {
		String name = htmlFile.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + "-build-" + (local ? "local" : "remote") + extension;
	}

	Config getSourceConfig() {
		return source;
	}

	/** The built file of the page in the web server's work directory, or null. */
	File getBuildFile(boolean local, String extension) {
		return server == null ? null : server.getMapping(getBuildName(local, extension));
	}

	/** @return true if the page's built files for the mode exist */
	public boolean isCompressedConfigPresent(boolean local) {
		File js = getBuildFile(local, ".js"), css = getBuildFile(local, ".css");
		return js != null && js.isFile() && css != null && css.isFile();
	}

	/**
	 * @param local the page is loaded from this machine
	 * @param devel the page's own sources rather than its built files
	 */
	public Config getConfig(boolean local, boolean devel) {
		if (devel || !isCompressedConfigPresent(local))
			return source;
		Config c = new Config();
		c.cssList.add(getBuildName(local, ".css"));
		c.jsList.add(getBuildName(local, ".js"));
		c.amdList.addAll(source.amdList);
		c.settings.putAll(source.settings);
		return c;
	}
}
