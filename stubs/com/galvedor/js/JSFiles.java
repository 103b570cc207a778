// Stand-in for the runtime library type com.galvedor.js.JSFiles (no registry serves it).
package com.galvedor.js;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * PLAIN STAND-IN for the browser-side client files (the JavaScript renderer of panels, the
 * designer pages and the editors' preview pages), which are not part of this installation. Each
 * page the designer loads is a plain page that says it is a stand-in, defines the functions the
 * designer sends to (izOnEclipseMessage) and, once loaded, calls the designer's callbacks
 * onJSInitialized / onLoad / EclipseStarted when they are installed, so the editors' code runs.
 * The files are written to a directory on first use.
 */
public class JSFiles {
	private static final String MARK = "<!-- zalteNex client stand-in 1 -->";
	private static File root;

	/**
	 * The directory of the client files, written on first use.
	 *
	 * @param directory where to write them, or null for "zalteNex-client" in the temporary
	 *        directory of this user
	 */
	public static synchronized File getRoot(File directory) {
		if (root != null && directory == null)
			return root;
		File dir = directory != null ? directory
				: new File(System.getProperty("java.io.tmpdir"), "zalteNex-client-" + System.getProperty("user.name", "user"));
		try {
			writeFiles(dir);
		} catch (IOException e) {
			throw new IllegalStateException("Failed writing the client files to " + dir, e);
		}
		if (directory == null)
			root = dir;
		return dir;
	}

	/** The file: URL of a client file, e.g. getFileUrl("shadow/boxShadow.html"). */
	public static String getFileUrl(String relativePath) {
		return new File(getRoot(null), relativePath).toURI().toString();
	}

	/**
	 * The text of a client file with replacements made.
	 *
	 * @param replacements pairs of text to find and its replacement
	 */
	public static String getReplacementsFile(String relativePath, String[] replacements) throws IOException {
		String text = Files.readString(new File(getRoot(null), relativePath).toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i + 1 < replacements.length; i += 2)
			text = text.replace(replacements[i], replacements[i + 1]);
		return text;
	}

	private static String page(String title, String head, String body) {
		return "<!DOCTYPE html>\n" + MARK + "\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n" + head
				+ "<style>body{font-family:sans-serif;font-size:12px;color:#555;margin:8px}</style>\n</head>\n<body>\n"
				+ "<p class=\"stand-in\">" + title + ": plain stand-in page (the browser-side client is not part of this installation).</p>\n"
				+ body
				+ "<script>\n"
				+ "function izOnEclipseMessage(data){}\n"
				+ "window.addEventListener('load',function(){setTimeout(function(){\n"
				+ " if(typeof EclipseStarted==='function')EclipseStarted(String(document.documentMode||''),navigator.userAgent);\n"
				+ " if(typeof onJSInitialized==='function')onJSInitialized();\n"
				+ " if(typeof onLoad==='function')onLoad();\n"
				+ "},0);});\n"
				+ "</script>\n</body>\n</html>\n";
	}

	private static Map<String, String> pages() {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		m.put("zalteNexDesigner.html", page("zalteNex Designer", "", ""));
		m.put("zalteNexDesignViewer.html", page("zalteNex Design Viewer", "", ""));
		m.put("apps/zalteNex-index.html", "<!DOCTYPE html>\n" + MARK + "\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
				+ "<!--%TITLE%-->\n<title>zalteNex</title>\n<!--%TITLE%-->\n"
				+ "</head>\n<body style=\"font-family:sans-serif\">\n<h1>%%DEVEL%%zalteNex</h1>\n"
				+ "<p>Plain stand-in index page (the browser-side client is not part of this installation).</p>\n"
				+ "<h2>Open panel editors</h2>\n<table>\n<!--%OPEN%-->\n<!--%OPEN%-->\n</table>\n"
				+ "<h2>Panels</h2>\n<table>\n<!--%ANY%-->\n<!--%ANY%-->\n</table>\n"
				+ "<h2>Device selectors matching this browser</h2>\n<p><!--%MATCHERS%--></p>\n</body>\n</html>\n");
		String[] simple = { "shadow/boxShadow.html", "shadow/dropShadow.html", "shadow/textShadow.html",
				"gradient/gradient.html", "transform/transform.html", "fontInfo/fontInfo.html", "editor/editor.html" };
		for (String s : simple)
			m.put(s, page(s, "", ""));
		// The elements and functions the editors' scripts name; the functions take their arguments and draw nothing.
		m.put("svgDefinition/svgDefinition.html", page("svgDefinition/svgDefinition.html", "",
				"<script>\nfunction setSVG(width,height,propName,svg){}\nfunction setScale(scale){}\n</script>\n"));
		m.put("fontIcon/fontIcons.html", page("fontIcon/fontIcons.html",
				"<style id=\"fontFaceCSS\"></style>\n<style id=\"iconCSS\"></style>\n<style id=\"iconSize\"></style>\n",
				"<div id=\"fontFamily\"></div>\n<div id=\"fontSize\"></div>\n<div id=\"icons\"></div>\n"));
		String iconScript = "<script>\nfunction setPreviewsContent(html){}\nfunction setStateContent(html){}\nfunction setStyles(flags){}\n</script>\n";
		m.put("fontIcon/fontIcon.html", page("fontIcon/fontIcon.html",
				"<style id=\"fontFaceCSS\"></style>\n<style id=\"iconCSS\"></style>\n<style id=\"iconSize\"></style>\n<style id=\"stateStyle\"></style>\n",
				"<div id=\"fontFamily\"></div>\n<div id=\"fontSize\"></div>\n<div id=\"iconName\"></div>\n<div id=\"icon_rtl\"></div>\n<div id=\"icon_select\"></div>\n"
						+ iconScript));
		m.put("fontIcon/fontIconPreview.html", page("fontIcon/fontIconPreview.html",
				"<style id=\"fontFaceCSS\"></style>\n<style id=\"iconCSS\"></style>\n<style id=\"stateStyle\"></style>\n",
				"<div id=\"icon_rtl\"></div>\n<div id=\"icon_select\"></div>\n" + iconScript));
		String faceScript = "<script>\nfunction setFontFaceCSS(css){}\n";
		m.put("fontFaces/fontFaces.html", page("fontFaces/fontFaces.html", "", faceScript + "</script>\n"));
		// sized() replies with the size of the content, as the preview's caller asks it to.
		m.put("fontFaces/fontFacePreview.html", page("fontFaces/fontFacePreview.html", "", faceScript
				+ "function sized(){setTimeout(function(){onJSInitialized(document.body.scrollWidth,document.body.scrollHeight);},0);}\n</script>\n"));
		m.put("fontIcon/rawFontIcons.html", page("fontIcon/rawFontIcons.html", "<style>\n/*%REPLACE%*/\n</style>\n",
				"<div id=\"icons\">\n<!--%ICONS%-->\n</div>\n"));
		m.put("style/style.html", page("style/style.html", "", "<div id=\"preview\">Aa Bb Cc</div>\n<script>\n"
				+ "function applyStyle(a){var s=document.getElementById('preview').style;s.cssText='';"
				+ "for(var i=0;i+1<a.length;i+=2)s.setProperty(a[i].toLowerCase(),a[i+1]);}\n</script>\n"));
		// The tooltip template: the tooltip's text replaces %HERE%.
		m.put("previewHTML/previewHTML.html", "<!DOCTYPE html>\n" + MARK + "\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
				+ "<style>body{font-family:sans-serif;font-size:9pt;margin:0}</style>\n</head>\n<body>%HERE%</body>\n</html>\n");
		return m;
	}

	private static void writeFiles(File dir) throws IOException {
		for (Map.Entry<String, String> e : pages().entrySet()) {
			File f = new File(dir, e.getKey());
			if (f.isFile() && Files.readString(f.toPath(), StandardCharsets.UTF_8).equals(e.getValue()))
				continue;
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), e.getValue(), StandardCharsets.UTF_8);
		}
		File bg = new File(dir, "svgDefinition/square-transparent-bg.png");
		if (!bg.isFile()) {
			// The checkerboard drawn behind transparent images.
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					img.setRGB(x, y, ((x / 8 + y / 8) & 1) == 0 ? 0xffffff : 0xcccccc);
			bg.getParentFile().mkdirs();
			ImageIO.write(img, "png", bg);
		}
		File logo = new File(dir, "images/iizi-logo-96x156.png");
		if (!logo.isFile()) {
			BufferedImage img = new BufferedImage(96, 156, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0, 0, 0, 0));
			g.fillRect(0, 0, 96, 156);
			g.dispose();
			logo.getParentFile().mkdirs();
			ImageIO.write(img, "png", logo);
		}
	}
}
