// Stand-in for the runtime library type com.galvedor.prop.font.BrowserFontFormat (no registry serves it).
package com.galvedor.prop.font;

import java.util.Locale;

/**
 * Which font file formats a browser family loads, in order of preference.
 */
public enum BrowserFontFormat {
	/** Any format: the best one the font has. */
	ALL(FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType, FontFormat.SVG, FontFormat.EOT),
	/** Internet Explorer (MSHTML): Embedded OpenType, WOFF from version 9, TrueType/OpenType when installable. */
	MSIE(FontFormat.EOT, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),
	/** Current browsers (Chromium, Firefox, WebKit). */
	OTHER(FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType, FontFormat.SVG);

	private final FontFormat[] formats;

	private BrowserFontFormat(FontFormat... formats) {
		this.formats = formats;
	}

	FontFormat[] getFormats() {
		return formats;
	}

	/**
	 * @param parsedUserAgent the client's user agent (its text form names the browser); null gives
	 *            {@link #OTHER}
	 * @return {@link #MSIE} for Internet Explorer, otherwise {@link #OTHER}
	 */
	public static BrowserFontFormat fromParsedUserAgent(Object parsedUserAgent) {
		if (parsedUserAgent == null) {
			return OTHER;
		}
		String agent = parsedUserAgent.toString().toLowerCase(Locale.ROOT);
		return agent.contains("msie") || agent.contains("trident/") || agent.contains("internet explorer") ? MSIE : OTHER;
	}
}
