/*
 * Serves the extra browser pages of the embedded web server. isTargetValid admits a fixed set of
 * targets plus OAuth callback URLs, and print sends each admitted target to an HTML index page, a
 * stored tooltip preview, JSON listings of panels and projects, or the OAuth engine. The index
 * page is built from a template read from the web root, with marked sections replaced by rows for
 * open panel editors and for every panel in the loaded modules. A source resolver made in the
 * constructor maps "$library/$path" references to library roots; initialize, fillResourceLists and
 * addFileInfo all use it. The design viewer's source info is loaded on the first panel.json
 * request and kept for later ones.
 */
package com.zaltenex.comm;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;
import com.galvedor.URIParamsTokenizer;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.js.JSFiles;
import com.galvedor.js.build.HTMLSourceInfo;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.js.build.ISourceResolver;
import com.galvedor.prop.GProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.text.HTMLUtilities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalBrowserPagesImpl implements IExternalBrowserPages {

	/**
	 * Static, so one preview text is shared by all instances; each call to setTooltipPreview
	 * replaces it, and print writes it unchanged for "/$tooltip-preview$".
	 */
	private static String tooltipPreview = "";

	/**
	 * Stores the text and returns the server's file URL base followed by "$tooltip-preview$", the
	 * address at which print later writes the stored text.
	 */
	public static String setTooltipPreview(String value) {
		tooltipPreview = value;

		return InternalWebServer.getInstance().getHTTPFileUrl("")
				+ "$tooltip-preview$";
	}

	private final InternalWebServer webServer;

	/**
	 * Root of the JS web files from JSFiles.getRoot(null). Templates, designer HTML files and
	 * relative source paths are all looked up under it.
	 */
	private final File webRoot;

	/** Resolver for "$LIBID/$relaive_path" references (fron HTML) */
	private final ISourceResolver sourceResolver;

	public ExternalBrowserPagesImpl(InternalWebServer webServer) {
		// For a path like "$ui/$js/a.js", delimPos finds "/$". The library id "ui" is looked up in
		// the web server mappings, and "js/a.js" is resolved under that root. A path with no "$"
		// prefix, no "/$" after the first character, no server instance or no mapping falls back
		// to the whole path under webRoot, with any leading "$" kept.
		this.sourceResolver = new ISourceResolver() {
			@Override
			public File resolveSourcePath(String sourcePath) {
				// resolving: $library_id/$rest-of-URI
				if (sourcePath.startsWith("$")) {
					int delimPos = sourcePath.indexOf("/$");
					if (delimPos > 0) {
						InternalWebServer webServer = InternalWebServer
								.getInstance();
						if (webServer != null) {
							File libRoot = webServer.getWebServerMapping(
									sourcePath.substring(1, delimPos));
							if (libRoot != null) {
								File sourceFile = new File(libRoot,
										sourcePath.substring(delimPos + 2));
								System.err.println("sourceResolver: "
										+ sourcePath + " --> dir " + libRoot
										+ ", dirExists = "
										+ libRoot.isDirectory() + " --> file "
										+ sourceFile + ", fileExists = "
										+ sourceFile.isFile());

								return sourceFile;
							}
						}
					}
				}

				return new File(webRoot, sourcePath);
			}
		};

		this.webServer = webServer;
		// The resolver reads webRoot only when it is called, not when it is created, so assigning
		// it after the resolver is built is enough.
		webRoot = JSFiles.getRoot(null);
	}

	/**
	 * Fetches the shared sources manager with this resolver. Compression runs only when the
	 * designer page reports a compressed configuration (checked with false). The designer page is
	 * then compressed once, and the viewer page twice, once with the last flag false and once with
	 * it true. An IOException is logged and not rethrown, so start-up goes on without compression.
	 */
	public void initialize(IntegratedWebServer server) {
		HTMLSourcesManager manager = HTMLSourcesManager.getInstance(server, sourceResolver);
		try {
			// Compress the designer documents only when a compressed configuration exists
			if (manager.getHTMLSourceInfo(new File(webRoot, "zalteNexDesigner.html"))
					.isCompressedConfigPresent(false)) {
				manager.compressHTMLFile(webRoot, server, true, "zalteNexDesigner.html", false);
				manager.compressHTMLFile(webRoot, server, true, "zalteNexDesignViewer.html", false);
				manager.compressHTMLFile(webRoot, server, true, "zalteNexDesignViewer.html", true);
			}
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "Failed processing compression on zalteNex HTML document", e);
		}
	}

	/**
	 * Admits a target only when it exactly matches a string in allowedTargets or is an OAuth
	 * authentication callback URL. The component argument plays no part in the decision.
	 */
	@Override
	public boolean isTargetValid(PortConfig component, String target) {
		// zalteNex targets
		if (allowedTargets.contains(target)
				|| OAuthEngine.isAuthenticationCallbackURL(target))
			return true;
		return false;

	}

	/**
	 * Only these exact targets, plus OAuth callback URLs, pass isTargetValid. A new case added to
	 * print also needs an entry here, or it is never reached. "/iizi/VSViewer/init.json" is
	 * listed here for its case in print.
	 */
	private static final HashSet<String> allowedTargets = new HashSet<>(
			List.of("/apps", "/izc", "/$tooltip-preview$",
					"/iizi/iiziRun/panels.json",
					"iiziVSViewer.html",
					// zalteNex
					"/iizi/iiziRun/panel.json", "/iizi/iiziRun/panels.json",
					"/iizi/VSViewer/init.json",
					"/iiziApp.html", "/iiziVSViewer.html"));

	/**
	 * Builds a reference "module:/uri": for module "app" and uri "img/a.png" it is
	 * "app:/img/a.png". A file is returned only when that reference names an asset FilePropCnr
	 * backed by an IFile; then its canonical path is returned. Every other case returns null.
	 * Logging is on when WSHelper.DEBUG is set, or in development mode when the module string
	 * holds '/' after its first character.
	 */
	@Override
	public Object getFileOrResource(String targetModule, String uriToLoad) {
		String libraryRef = targetModule + ":/" + uriToLoad;
		GProp fp = ProjectRootPropCnr.getAnyPropFromReference(libraryRef);
		boolean devel = SystemConfig.isDevelopmentMode;
		boolean logDebug = WSHelper.DEBUG || (devel && targetModule.indexOf('/') > 0);

		if (fp instanceof FilePropCnr) {
			FilePropCnr fpc = (FilePropCnr) fp;
			if (fpc.isAssetFile()) {
				IFile ifile = fpc.getIFile();
				if (ifile != null) {
					try {
						File f = ifile.getLocation().toFile().getCanonicalFile();

						if (logDebug)
							ILog.INFO(getClass(), "[DEVEL-DEBUG]  getFileOrResource("
									+ "location=" + targetModule + ", target=" + uriToLoad + ")" //
									+ " --> ref = " + libraryRef + ": FOUND " + f);

						return f;
					} catch (Exception e) {
						// falls through to the NOT FOUND result
					}
				}
			}
		}

		if (logDebug)
			ILog.WARNING(getClass(), "[DEVEL-DEBUG]  getFileOrResource("
					+ "location=" + targetModule + ", target=" + uriToLoad + ")" //
					+ " --> ref = " + libraryRef + ": NOT FOUND");

		return null;
	}

	@Override
	public File getCustomizedAppHTML(File appHtmlFile, String absoluteFirstURL,
		String selectorIdMatch) {
		return null;
	}

	@Override
	public boolean doAuthenticate(PortConfig component, String target) {
		return false;
	}

	/**
	 * Reads relative to a fresh JSFiles.getRoot(null), not the cached webRoot. Decodes as UTF-8
	 * and ends every line, the last one included, with '\n'. A path that is not a regular file
	 * throws FileNotFoundException.
	 */
	private String readFileText(String section) throws IOException {
		File root = JSFiles.getRoot(null);
		File file = new File(root, section);
		if (file.isFile()) {

			try (
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {

				StringBuilder builder = new StringBuilder();
				String aux;

				while ((aux = reader.readLine()) != null) {
					builder.append(aux).append('\n');
				}

				return builder.toString();

			}
		}

		throw new FileNotFoundException("File " + section + " is not found");
	}

	/**
	 * Needs the tag to appear twice, with the first match after index 0 and on a line after the
	 * first. It cuts from the newline before the first tag through the newline that ends the
	 * second tag's line. For "a\nX%T%\nold\n%T%\nb" the result is "a" + newSection + "b".
	 * newSection must therefore bring its own line breaks. If any condition fails, the text is
	 * returned unchanged.
	 */
	private String replaceSection(String tag, String textContent, String newSection) {
		int begin = textContent.indexOf(tag);

		if (begin > 0) {
			int prevNewline = textContent.lastIndexOf('\n', begin);
			if (prevNewline >= 0) {
				int end = textContent.indexOf(tag, begin + 1);

				if (end > 0) {
					// Go to the end of section separator line
					end = textContent.indexOf('\n', end);
					if (end > 0) {

						// Replace the editors section
						textContent = textContent.substring(0, prevNewline) + newSection +
								textContent.substring(end + 1);
					}
				}
			}
		}

		return textContent;
	}

	private static void setNoCacheJsonHeaders(HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json;charset=utf-8");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
	}

	/**
	 * Matches the target by exact string. Any target not listed as a case goes to the OAuth
	 * engine, which is where callback URLs admitted by isTargetValid are handled.
	 */
	@Override
	public void print(PortConfig component, PrintWriter writer,
			String absoluteFirstURL, String target,
			HttpServletRequest request, HttpServletResponse response)
					throws IOException {

		switch (target) {

		case "/apps":
			writeIndexPage(component, writer, request);
			break;

		case "/$tooltip-preview$":
			writer.print(tooltipPreview);
			break;

		// zalteNex iiziRun support
		case "/iizi/iiziRun/panels.json":
			setNoCacheJsonHeaders(response);
			writePanelsJson(component, writer, request.getQueryString(), request);
			break;

		case "/iizi/iiziRun/panel.json":
			setNoCacheJsonHeaders(response);
			writePanelJson(writer, request.getQueryString());
			break;
		case "/iizi/VSViewer/init.json":
			setNoCacheJsonHeaders(response);
			writeProjectsJson(writer);
			break;

		// iiziServer targets, not served by zalteNex
		case "/iiziApp.html":
		case "/iiziVSViewer.html":
			throw new FileNotFoundException("File is for iiziServer, not for zalteNex");

		default:
			// Give a chance to the OAuth service
			OAuthEngine.getCurrentInstance()
					.processAuthenticationCallbackURL(target, request, response);
		}

	}

	/**
	 * Order of steps: read the template, then replace %%DEVEL%%, the %TITLE%, %OPEN% and %ANY%
	 * sections, and finally the matchers marker with the escaped device selector for the request's
	 * User-Agent. If the template cannot be read, a one-line HTML error page is written and
	 * nothing else happens.
	 */
	private void writeIndexPage(PortConfig config, PrintWriter writer, HttpServletRequest request) {
		String aux;
		try {
			String indexHTMLFile = "/apps/zalteNex-index.html";
			aux = readFileText(indexHTMLFile.substring(1));
		} catch (IOException e) {
			ILog.SEVERE(getClass(),
					"Failed loading web server file /apps/zalteNex-index.html: "
							+ e.getMessage());
			writer.println(
					"<html><body>Error: " + e.getMessage() + "</body></html>");
			return;

		}

		PanelEditorTransactionProcessor[] openEditors = WebSocketServer.getPanelEditors();

		// String.replace changes every occurrence of the marker. In development mode the trailing
		// space in "Development " separates it from the word that follows.
		aux = aux.replace("%%DEVEL%%",
				SystemConfig.isDevelopmentMode ? "Development " : "");

		String title = config.getRemoteProtocolServerNameAndPort(request);
		aux = replaceSection("%TITLE%", aux, "<title>zalteNex &ndash; " + title + "</title>");

		String rows;

		// Edit/ View rows for existing Panel editors
		rows = buildOpenEditorsRows(openEditors);
		aux = replaceSection("%OPEN%", aux, rows);

		// Table rows for all existing panels
		aux = replaceSection("%ANY%", aux, buildPanelListHtml());

		final String tagMatchers = "<!--%MATCHERS%-->";

		// Unlike replaceSection, only the first occurrence of the marker itself is swapped, and
		// only when it is found after index 0.
		int pos = aux.indexOf(tagMatchers);
		if (pos > 0) {
			String selectorMatch = request.getHeader("User-Agent");
			if (selectorMatch == null || selectorMatch.isEmpty())
				selectorMatch = "Missing User-Agent headerBackground field";
			else
				selectorMatch = HTMLUtilities.escapeString(DeviceMatch.getSelectorMatch(selectorMatch), true);

			aux = aux.substring(0, pos) + selectorMatch
					+ aux.substring(pos + tagMatchers.length());
		}

		writer.print(aux);
	}

	/**
	 * Makes one table row per open editor with four cells: display name, an Edit link or "In use"
	 * when the editor cannot accept a browser editor, View links and Test links. args is '?' plus
	 * the panel resource. The plain View link swaps "editor=" for "view=", so "?editor=x" becomes
	 * "?view=x". A resource without "editor=" keeps its query as it is.
	 */
	private String buildOpenEditorsRows(
			PanelEditorTransactionProcessor[] openEditors) {
		StringBuilder b = new StringBuilder();
		String query;

		for (PanelEditorTransactionProcessor ed : openEditors) {
			String ref = ed.getEditedPanelDisplayName();
			String args = '?' + ed.getPanelResource();
			ArrayList<String> pl = getPanelLanguages(ed.getEditedPanel());

			b.append("<tr><td class='izItem'>").append(ref).append("</td>");
			if (!ed.canAcceptExternalBrowserEditor()) {
				b.append(
						"<td class='izCantOpenItem'><i><strong>In use</strong></i></td>");
			} else {
				b.append("<td class='izOpenItem'><a class='izOpen' title='Edit panel ")
						.append(ref).append("' href='")
						.append("/zalteNexDesigner.html").append(args)
						.append("'>Edit</a></td>");
			}

			query = args.replace("editor=", "view=");
			b.append("<td class='izOpenItem'><a class='izOpen' title='View panel ")
					.append(ref).append("' href='")
					.append("/zalteNexDesigner.html")
					.append(query).append("'>View</a>");

			// From here on, query is keyed by the display name. It is used for the
			// per-language View links and for the Test links.
			query = "?panel=" + Utilities.encodeURIComponent(ref);

			for (String lang : pl) {
				b.append(" &nbsp; <a class='izOpen' title='View panel ")
						.append(ref).append(" in ")
						.append(LanguageMatch.getDescription(lang))
						.append("'href='")
						.append("/zalteNexDesigner.html").append(query)
						.append("&lang=").append(lang).append("'>")
						.append(lang).append("</a>");
			}

			// Test links here point at the designer page, while appendPanelRows points its Test
			// links at the design viewer page.
			b.append("</td><td class='izOpenItem'>");
			b.append(
					"<a class='izOpen' title='Test-view panel ").append(ref)
					.append("' href='")
					.append("/zalteNexDesigner.html")
					.append(query).append("'>Test</a>");

			for (String lang : pl) {
				b.append(" &nbsp; <a class='izOpen' title='Test-view panel ")
						.append(ref).append(" in ")
						.append(LanguageMatch.getDescription(lang))
						.append("' href='")
						.append("/zalteNexDesigner.html").append(query)
						.append("&lang=").append(lang).append("'>")
						.append(lang).append("</a>");
			}

			b.append("</td></tr>");
		}

		return b.toString();
	}

	/**
	 * Goes through the modules in the order ProjectManager returns them, adding each module's
	 * panel-folder rows in turn.
	 */
	private String buildPanelListHtml() {
		StringBuilder b = new StringBuilder();

		ModuleModel[] modules = ProjectManager.getInstance()
				.getLoadedModuleModels();
		for (int i = 0; i < modules.length; i++) {
			// Add all panel canditates in several table rows
			appendPanelRows(modules[i].getPanelModuleFolder().getContainer(), b);
		}

		return b.toString();
	}

	/**
	 * Walks depth-first. Subfolders, sorted by collator, are emitted before the folder's own
	 * files, which are sorted the same way. So panels nested in "a/" come before a sibling file.
	 * Files whose data is not a UIPanelBase are skipped.
	 */
	private void appendPanelRows(FolderPropCnr folder, StringBuilder b) {
		Collator collator = Utilities.COLLATOR;
		List<FolderPropCnr> folders = Arrays
				.asList(folder.getProps(FolderPropCnr.class));

		folders.sort((f1, f2) -> collator.compare(f1.getPropName(), f2.getPropName()));
		for (FolderPropCnr f : folders)
			appendPanelRows(f, b);

		List<FilePropCnr> panels = Arrays
				.asList(folder.getProps(FilePropCnr.class));

		panels.sort((p1, p2) -> collator.compare(p1.getPropName(), p2.getPropName()));

		for (GProp fp : panels) {
			Object aux = Activator.fileToData(fp);
			if (!(aux instanceof UIPanelBase)) {
				continue;
			}

			UIPanelBase p = (UIPanelBase) aux;
			String ref = p.getReferencePropName();
			// Each row reuses the same "?panel=" query for its View and Test links, with
			// "&lang=xx" appended for each language link.
			String args = "?panel=" + Utilities.encodeURIComponent(ref);
			ArrayList<String> pl = getPanelLanguages(p);

			b.append("<tr><td class='izItem'>").append(ref).append("</td>");
			// Edit table row
			b.append("<td class='izOpenItem'>");
			b.append("<a class='izOpen' title='View panel ").append(ref)
					.append("' href='")
					.append("/zalteNexDesigner.html").append(args)
					.append("'>View</a>");

			for (String lang : pl) {
				b.append(" &nbsp; <a class='izOpen' title='View panel ")
						.append(ref).append(" in ")
						.append(LanguageMatch.getDescription(lang))
						.append("' href='")
						.append("/zalteNexDesigner.html").append(args)
						.append("&lang=").append(lang).append("'>")
						.append(lang).append("</a>");

			}
			b.append("</td>");

			// Test table row
			b.append("<td class='izOpenItem'>");
			b.append(
					"<a class='izOpen' href='")
					.append("/zalteNexDesignViewer.html")
					.append(args).append("'>Test</a>");

			for (String lang : pl) {
				b.append(" &nbsp; <a class='izOpen' title='Test-view panel ")
						.append(ref).append(" in ")
						.append(LanguageMatch.getDescription(lang)).append("' href='")
						.append("/zalteNexDesignViewer.html")
						.append(args).append("&lang=").append(lang).append("'>")
						.append(lang).append("</a>");

			}
			b.append("</td></tr>");
		}
	}

	/**
	 * Languages are listed only when the default text table has derived tables. In that case the
	 * default's code and each derived code are gathered, with null or empty codes dropped and
	 * duplicates merged by the set. Example: default "en" with derived "sv" and "en" gives ["en",
	 * "sv"] in collator order. A lone default table gives an empty list.
	 */
	private ArrayList<String> getPanelLanguages(UIPanelBase p) {
		ArrayList<String> rt;
		HashSet<String> langs = new HashSet<>();

		// If text table has no children,... no derived languages
		TextTable t = p.getDefaultTextTable();
		if (t != null) {
			TextTable[] ts = t.getDerivedTextTables();

			if (ts.length > 0) {
				String lang = t.getLanguageCode();

				if (lang != null && !lang.isEmpty())
					langs.add(lang);

				for (TextTable derived : ts) {
					lang = derived.getLanguageCode();
					if (lang != null && !lang.isEmpty())
						langs.add(lang);
				}
			}
		}
		rt = new ArrayList<>(langs);
		Collections.sort(rt, Utilities.COLLATOR);
		return rt;
	}

	/**
	 * Recursively appends the reference names of all files under the folder, in getProps order.
	 * The caller sorts them afterwards.
	 */
	private void collectFileReferences(FolderPropCnr folder,
			ArrayList<String> references) {
		for (GProp p : folder.getProps()) {
			if (p instanceof FolderPropCnr) {
				collectFileReferences((FolderPropCnr) p, references);
			} else if (p instanceof FilePropCnr)
				references.add(p.getReferencePropName());
		}
	}

	/**
	 * Writes {"type":1,"projects":[{"i":name},...],"vss":[ref,...]} by hand. Project names and
	 * virtual-space file references are each sorted by collator. Entries are separated by a comma
	 * followed by a line break, and doComma is reset so the second array does not start with a
	 * separator.
	 */
	private void writeProjectsJson(PrintWriter writer) {
		boolean doComma = false;
		writer.print("{\"type\":1,");
		writer.print("\"projects\":[");

		// collected VS files
		String aux;
		ArrayList<String> vsRefs = new ArrayList<>();

		ArrayList<String> names = new ArrayList<>();

		for (ModuleModel module : ProjectManager.getInstance()
				.getLoadedModuleModels()) {

			aux = module.getProject().getName();
			names.add(aux);

			FolderPropCnr folder = module.getVirtualSpaceModuleFolder().getContainer();
			collectFileReferences(folder, vsRefs);

		}
		Collections.sort(names, Utilities.COLLATOR);
		Collections.sort(vsRefs, Utilities.COLLATOR);

		for (String name : names) {
			if (doComma)
				writer.println(',');
			else
				doComma = true;

			writer.print("{\"i\":\"" + name + "\"}");
		}

		// VS Files
		doComma = false;
		writer.print("],\"vss\":[");

		for (String name : vsRefs) {
			if (doComma)
				writer.println(',');
			else
				doComma = true;

			writer.print("\"" + name + "\"");
		}
		writer.print("]}");
	}

	/**
	 * The all flag is a substring test on the raw query, so "x=1&all=true" sets it. Without it,
	 * panels stays empty and only the "*" Cast to Device entry is written. With it, every panel of
	 * every module is listed by name. The entry whose reference equals the panel in the topmost
	 * open panel editor gets "curr": true.
	 */
	private void writePanelsJson(PortConfig config, PrintWriter writer, String queryString,
			HttpServletRequest request) {
		boolean all = queryString != null && queryString.indexOf("all=true") >= 0;
		JSONObject jo;
		JSONArray ja;

		// Each entry: { reference name, panel }
		ArrayList<Object[]> panels = new ArrayList<>();

		if (all) {
			// add All panel canditates in several table rows
			for (ModuleModel module : ProjectManager.getInstance()
					.getLoadedModuleModels()) {

				UIPanelBase[] resources = module.getPanelModuleFolder().getContainer()
						.getAllProps(UIPanelBase.class);

				for (UIPanelBase p : resources) {
					panels.add(new Object[] { p.getReferencePropName(), p });
				}
			}

			// Sort by name
			Collator collator = Utilities.COLLATOR;
			// Collator.compare(Object, Object) casts both elements to String, and element 0 of
			// each pair is always the reference name.
			Collections.sort(panels, (p1, p2) -> collator.compare(p1[0], p2[0]));
		}

		// identify the the active panel being edited in Cast to Device (if any)
		String target = null;

		try {
			// Fetch the editor info
			ArrayList<PropEditorPart> panelEditors = new ArrayList<>();

			for (PropEditorPart e : PropEditorPart.getEditors())
				if (e instanceof PanelEditor) {
					panelEditors.add(e);
				}

			// Only PanelEditor instances are passed to getTopmostEditor, so the topmost one found
			// is the front panel editor even when another kind of editor is in front of it.
			int size = panelEditors.size();

			if (size > 0) {
				PropEditorPart[] parts = panelEditors.toArray(new PropEditorPart[size]);
				PropEditorPart topmost = PropEditorPart.getTopmostEditor(parts);

				if (topmost instanceof PanelEditor) {
					PanelEditor ed = (PanelEditor) topmost;

					UIPanelBase uip = ed.getEditedPanel();
					if (uip != null) {
						target = uip.getReferencePropName();
					}
				}
			}

			// Build a JSON output
			JSONObject json = new JSONObject();
			ja = new JSONArray();

			json.put("program", "zalteNex");
			json.put("version", 1);
			json.put("descr", "zalteNex at " + config.externalNameAndPort);
			json.put("panels", ja);

			jo = new JSONObject();
			ja.put(jo);
			jo.put("ref", "*");
			fillPanelInfo(jo, null, false);

			for (Object[] p : panels) {
				String ref = (String) p[0];
				UIPanelBase ui = (UIPanelBase) p[1];
				jo = new JSONObject();
				ja.put(jo);
				jo.put("ref", ref);
				if (ref.equals(target))
					jo.put("curr", true);

				fillPanelInfo(jo, ui, false);
			}

			writer.print(json.toString());
		} catch (JSONException e) {
			throw new InternalError("Failed building JSON", e);
		}
	}

	/**
	 * "panel=*" returns the generic Cast to Device entry plus resource lists. A missing or unknown
	 * reference, or one that is not a panel, returns only an "error" member. For a missing
	 * parameter the message shows "null".
	 */
	private void writePanelJson(PrintWriter writer, String queryString) throws IOException {
		Map<String, String> qmap = URIParamsTokenizer.tokenizeQuery(queryString);
		GProp prop = null;

		try {
			// Build a JSON output
			JSONObject json = new JSONObject();
			String ref = qmap.get("panel");
			boolean isAll = "*".equals(ref);

			if (!isAll && ref != null) {
				prop = ProjectRootPropCnr.getAnyPropFromReference(ref);
			}

			if (!isAll && !(prop instanceof UIPanelBase)) {
				json.put("error", "Panel reference \"" + ref + "\" is not found.");
			} else {
				UIPanelBase panel = isAll ? null : (UIPanelBase) prop;

				json.put("program", "zalteNex");
				json.put("version", 1);

				fillPanelInfo(json, panel, true);
				fillResourceLists(json, qmap);
			}

			writer.print(json.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IOException("Invalid URI Query parameter encoding");
		} catch (JSONException e) {
			throw new InternalError("Failed building JSON", e);
		}
	}

	/**
	 * With a panel it writes descr, mobile, langs, mobileThemeAllowed, mthemes and dthemes. langs
	 * is written when all is true or the list is not empty. Without a panel it writes the Cast to
	 * Device placeholder with empty theme arrays, and an empty langs array only when all is true.
	 */
	private void fillPanelInfo(JSONObject json, UIPanelBase panel, boolean all) throws JSONException {
		if (panel != null) {
			json.put("descr", panel.getParticipantDescription());
			json.put("mobile", panel.isMobile());

			// Languages
			ArrayList<String> langs = getPanelLanguages(panel);
			if (all || !langs.isEmpty()) {
				JSONArray la = new JSONArray();
				json.put("langs", la);

				for (String lang : langs) {
					la.put(lang);
				}
			}

			// System Themes
			GThemes myUIThemes = panel.getThemes();
			// Requires the panel's grandparent to be a FolderPropCnr, since the cast throws
			// otherwise. A null mask, or a null list from the mask, falls back to every mobile or
			// desktop theme.
			GThemes allowedUIThemes = ((FolderPropCnr) panel.getParent().getParent()) //
					.getThemesMask(myUIThemes);

			json.put("mobileThemeAllowed",
					allowedUIThemes == null || allowedUIThemes.isMobile());

			JSONArray ja = new JSONArray();
			json.put("mthemes", ja);

			UIThemes.Name[] themes = allowedUIThemes != null
					? allowedUIThemes.getMobileThemes()
					: null;
			
			if (themes == null)
				themes = UIThemes.getAllMobileThemes();

			for (UIThemes.Name theme : themes) {
				ja.put(theme.name);
			}

			ja = new JSONArray();
			json.put("dthemes", ja);
			
			themes = allowedUIThemes != null
					? allowedUIThemes.getDesktopThemes()
					: null;
					
			if (themes == null)
				themes = UIThemes.getAllDesktopThemes();
					
			for (UIThemes.Name theme : themes) {
				ja.put(theme.name);
			}
		} else {
			// Add "Cast to Device..." option
			json.put("icon", "images/cast.svg");
			json.put("descr", "Cast to Device...");
			json.put("mobile", true);
			json.put("mobileThemeAllowed", true);
			if (all)
				json.put("langs", new JSONArray());
			
			json.put("mthemes", new JSONArray());

			json.put("dthemes", new JSONArray());
		}
	}

	/**
	 * designViewerInfo is loaded on the first call and then reused. local comes from "local=true".
	 * devel is true only when WEB_COMPRESS is off, no compressed configuration exists for that
	 * local value, and the query has "devel=true". For example, "local=true&devel=true" without a
	 * compressed configuration selects getConfig(true, true).
	 */
	private void fillResourceLists(JSONObject json, Map<String, String> qmap)
			throws IOException, JSONException {
		if (designViewerInfo == null) {
			File f = new File(webRoot, "zalteNexDesignViewer.html");
			designViewerInfo = HTMLSourcesManager.getInstance(webServer.getServer(), sourceResolver)
					.getHTMLSourceInfo(f);
		}

		boolean local = Boolean.parseBoolean(qmap.get("local"));
		boolean devel = false;

		if (!SystemConfig.WEB_COMPRESS) {
			boolean foundCompressed;
			foundCompressed = designViewerInfo.isCompressedConfigPresent(local);
			devel = !foundCompressed && Boolean.parseBoolean(qmap.get("devel"));
		}

		HTMLSourceInfo.Config srcSources = designViewerInfo.getConfig(local, devel);

		JSONArray ja = new JSONArray();
		json.put("css", ja);

		for (String path : srcSources.cssList)
			addFileInfo(path, webRoot, ja);

		ja = new JSONArray();
		json.put("js", ja);

		for (String path : srcSources.jsList)
			addFileInfo(path, webRoot, ja);

		ja = new JSONArray();
		json.put("amd", ja);

		for (String path : srcSources.amdList)
			addFileInfo(path, webRoot, ja);

		// Now the settings
		JSONObject settings = new JSONObject();
		json.put("settings", settings);

		// Copies every setting of the chosen configuration into the response as it is.
		for (Map.Entry<String, Object> entry : srcSources.settings.entrySet())
			settings.put(entry.getKey(), entry.getValue());
	}

	/**
	 * The empty check comes before charAt(0). A "$" path goes through the resolver. A path
	 * containing "-build-" is looked up in the web server mappings first and falls back to
	 * searchDir when no mapping exists. The entry records the path as given ("f"), the RFC-format
	 * modification time ("m") and the size in bytes ("s").
	 */
	private void addFileInfo(String path, File searchDir, JSONArray ja) throws IOException, JSONException {
		if (path.isEmpty())
			throw new IOException("Illegal file name: empty");

		File sourceFile = null;
		if (path.charAt(0) == '$') {
			sourceFile = sourceResolver.resolveSourcePath(path);
		} else {
			if (path.contains("-build-"))
				sourceFile = webServer.getWebServerMapping(path);

			if (sourceFile == null)
				sourceFile = new File(searchDir, path);
		}

		if (!sourceFile.isFile())
			throw new IOException("Dependent file \"" + path + "\" is not found");

		long lmnum = sourceFile.lastModified();
		// File.lastModified returns 0 when the time cannot be read, so zero or less is treated as
		// a missing file.
		if (lmnum <= 0)
			throw new IOException("Dependent file \"" + path + "\" is not found: last modified failed");

		String lm = RFCDate.getCurrentUTC(new Date(lmnum));
		JSONObject jo = new JSONObject();
		ja.put(jo);

		jo.put("f", path);
		jo.put("m", lm);
		jo.put("s", sourceFile.length());
	}

	/**
	 * Cached source info for the design viewer page, filled on the first call to
	 * fillResourceLists.
	 */
	private HTMLSourceInfo designViewerInfo;
}
