// Stand-in for the runtime library type com.galvedor.jre.ControlPanel (no registry serves it).
package com.galvedor.jre;

import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Texts for certificate dialogs.
 */
public class ControlPanel {
	private static final Map<String, String> NAMES = Map.of(
			"CN", "Common name", "OU", "Organization unit", "O", "Organization", "L", "Locality",
			"ST", "State or province", "C", "Country", "EMAILADDRESS", "Email", "1.2.840.113549.1.9.1", "Email",
			"DC", "Domain component", "STREET", "Street");

	/**
	 * @return one "Name: value" line per attribute of the distinguished name, in the order they
	 *         are written, e.g. "Common name: example.com"
	 */
	public static String getDescription(X500Principal principal) {
		String dn = principal.getName(X500Principal.RFC2253);
		ArrayList<String> parts = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean escaped = false, quoted = false;
		for (char c : dn.toCharArray()) {
			if (escaped) {
				sb.append(c);
				escaped = false;
			} else if (c == '\\') {
				sb.append(c);
				escaped = true;
			} else if (c == '"') {
				sb.append(c);
				quoted = !quoted;
			} else if ((c == ',' || c == '+') && !quoted) {
				parts.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		if (sb.length() > 0)
			parts.add(sb.toString());
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			int eq = part.indexOf('=');
			String type = eq > 0 ? part.substring(0, eq).trim() : "";
			String value = eq > 0 ? unescape(part.substring(eq + 1).trim()) : part;
			if (out.length() > 0)
				out.append('\n');
			out.append(NAMES.getOrDefault(type.toUpperCase(), type)).append(": ").append(value);
		}
		return out.toString();
	}

	private static String unescape(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
				c = value.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}
}
