// Stand-in for the runtime library type com.galvedor.selector.LanguageMatch (no registry serves it).
package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Language codes and country codes with their English names (from the JDK's ISO tables), and the
 * match of a language selector against a client environment.
 */
public class LanguageMatch {
	/** ISO 3166 country code to English country name, in the order of the names. */
	public static final Map<String, String> countryNames;
	private static final Map<String, String> languageNames;

	static {
		TreeMap<String, String> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String cc : Locale.getISOCountries())
			byName.put(Locale.of("", cc).getDisplayCountry(Locale.ENGLISH), cc);
		LinkedHashMap<String, String> countries = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : byName.entrySet())
			countries.put(e.getValue(), e.getKey());
		countryNames = Collections.unmodifiableMap(countries);

		TreeMap<String, String> languages = new TreeMap<>();
		for (String lc : Locale.getISOLanguages()) {
			String name = Locale.of(lc).getDisplayLanguage(Locale.ENGLISH);
			if (!name.isEmpty() && !name.equals(lc))
				languages.put(lc, name);
		}
		languageNames = Collections.unmodifiableMap(languages);
	}

	/** @return language code to English name, e.g. "sv" to "Swedish" */
	public static Map<String, String> getMap() {
		return languageNames;
	}

	/**
	 * @param code a language code, optionally with a country: "en", "en-US" or "en_US"
	 * @return the English name, e.g. "English (United States)", or null if the code is unknown
	 */
	public static String getDescription(String code) {
		if (code == null || code.isEmpty())
			return null;
		String[] parts = code.split("[-_]", 2);
		String name = languageNames.get(parts[0].toLowerCase());
		if (name == null)
			return null;
		if (parts.length == 1)
			return name;
		String country = countryNames.get(parts[1].toUpperCase());
		return country == null ? null : name + " (" + country + ")";
	}

	public static boolean exists(String code) {
		return getDescription(code) != null;
	}

	/**
	 * @return true if the client's language ("languageCode" in the client environment) is the
	 *         language: "en" matches "en" and "en-US", "en-US" matches only "en-US"
	 */
	public static boolean match(EnvProps environment, String code) {
		if (environment == null || code == null || environment.getClientEnv() == null)
			return false;
		String clientCode = environment.getClientEnv().getValue("languageCode");
		if (clientCode == null)
			return false;
		String client = clientCode.replace('_', '-').toLowerCase();
		String wanted = code.replace('_', '-').toLowerCase();
		return client.equals(wanted) || client.startsWith(wanted + "-");
	}
}
