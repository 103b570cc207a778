// Stand-in for the runtime library type com.galvedor.text.HTMLUtilities (no registry serves it).
package com.galvedor.text;

import java.util.Map;

/**
 * HTML escaping and unescaping.
 */
public final class HTMLUtilities {

	private static final Map<String, Character> ENTITIES = Map.ofEntries(Map.entry("amp", '&'), Map.entry("lt", '<'),
		Map.entry("gt", '>'), Map.entry("quot", '"'), Map.entry("apos", '\''), Map.entry("nbsp", '\u00A0'),
		Map.entry("copy", '\u00A9'), Map.entry("reg", '\u00AE'), Map.entry("trade", '\u2122'), Map.entry("euro", '\u20AC'),
		Map.entry("pound", '\u00A3'), Map.entry("yen", '\u00A5'), Map.entry("cent", '\u00A2'), Map.entry("sect", '\u00A7'),
		Map.entry("deg", '\u00B0'), Map.entry("plusmn", '\u00B1'), Map.entry("times", '\u00D7'), Map.entry("divide", '\u00F7'),
		Map.entry("middot", '\u00B7'), Map.entry("laquo", '\u00AB'), Map.entry("raquo", '\u00BB'), Map.entry("ndash", '\u2013'),
		Map.entry("mdash", '\u2014'), Map.entry("lsquo", '\u2018'), Map.entry("rsquo", '\u2019'), Map.entry("ldquo", '\u201C'),
		Map.entry("rdquo", '\u201D'), Map.entry("hellip", '\u2026'), Map.entry("bull", '\u2022'), Map.entry("shy", '\u00AD'));

	private HTMLUtilities() {
	}

	/**
	 * Escapes text for HTML content: &amp;, &lt;, &gt; and &quot;.
	 *
	 * @param newLinesAsBreaks true to write line breaks as {@code <br>}.
	 */
	public static String escapeString(String text, boolean newLinesAsBreaks) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\r' -> {
					if (!newLinesAsBreaks) {
						sb.append(c);
					} else if (i + 1 >= n || text.charAt(i + 1) != '\n') {
						sb.append("<br>");
					}
				}
				case '\n' -> sb.append(newLinesAsBreaks ? "<br>" : "\n");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes text for an attribute value in double or single quotes.
	 */
	public static String escapeTagValueString(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\'' -> sb.append("&#39;");
				case '\n' -> sb.append("&#10;");
				case '\r' -> sb.append("&#13;");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes every character outside printable ASCII as a numeric character reference, e.g. "&#229;".
	 */
	public static String escapeCharsCodes(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			if (cp >= 0x7F || (cp < 0x20 && cp != '\n' && cp != '\r' && cp != '\t')) {
				sb.append("&#").append(cp).append(';');
			} else {
				sb.append((char) cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/**
	 * Replaces character entities (named, decimal and hexadecimal) by their characters; unknown or
	 * malformed ones are left as they are.
	 */
	public static String replaceCharacterEntities(String text) {
		int amp = text.indexOf('&');
		if (amp < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		sb.append(text, 0, amp);
		int n = text.length();
		int i = amp;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '&') {
				int semi = text.indexOf(';', i + 1);
				if (semi > i + 1 && semi - i <= 12) {
					String name = text.substring(i + 1, semi);
					int cp = -1;
					if (name.charAt(0) == '#') {
						try {
							cp = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
								? Integer.parseInt(name.substring(2), 16)
								: Integer.parseInt(name.substring(1));
						} catch (NumberFormatException e) {
							cp = -1;
						}
						if (!Character.isValidCodePoint(cp)) {
							cp = -1;
						}
					} else {
						Character ch = ENTITIES.get(name);
						if (ch != null) {
							cp = ch;
						}
					}
					if (cp >= 0) {
						sb.appendCodePoint(cp);
						i = semi + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

}
