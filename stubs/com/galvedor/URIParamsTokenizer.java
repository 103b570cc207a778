// Stand-in for the runtime library type com.galvedor.URIParamsTokenizer (no registry serves it).
package com.galvedor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits URI query strings.
 */
public final class URIParamsTokenizer {

	private URIParamsTokenizer() {
	}

	/**
	 * @param query "a=1&amp;b=x%20y&amp;c", with or without a leading '?'; may be null.
	 * @return the decoded parameters in order; a parameter without '=' has the value "". A repeated
	 *         name keeps its first value.
	 */
	public static Map<String, String> tokenizeQuery(String query) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (query == null) {
			return map;
		}
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.putIfAbsent(name, value);
		}
		return map;
	}

}
