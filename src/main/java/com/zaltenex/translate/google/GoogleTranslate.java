/*
 * Implements the HttpTranslator hooks for the Google Cloud Translation v2 REST service, with the
 * settings apiKey and address. Languages come from a GET and each translation from a JSON POST.
 * Both requests carry the key in the query string that address builds. An answer whose JSON lacks
 * the expected shape becomes a TranslationException holding the raw answer.
 */
package com.zaltenex.translate.google;

import com.zaltenex.translate.HttpTranslator;
import com.galvedor.translate.TranslationException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Cloud Translation (basic, v2) over HTTP: the API key and the service address are settings.
 */
public class GoogleTranslate extends HttpTranslator {

	/** The service address used when none is set. */
	public static final String DEFAULT_ADDRESS = "https://translation.googleapis.com/language/translate/v2";

	public GoogleTranslate() {
		super("google");
	}

	/** Puts the translator in the trial, whose translations are counted. */
	public static void setDemo() {
		setDemo(GoogleTranslate.class);
	}

	@Override
	public String getName() {
		return "Google Translate";
	}

	@Override
	protected String[] getSettingNames() {
		return new String[] { "apiKey", "address" };
	}

	@Override
	protected String[] getSettingLabels() {
		return new String[] { "API key:", "Service address:" };
	}

	@Override
	protected String[] getSettingDefaults() {
		return new String[] { "", DEFAULT_ADDRESS };
	}

	@Override
	protected String getKeySetting() {
		return "apiKey";
	}

	private String address(String path) {
		String base = getSetting("address", DEFAULT_ADDRESS);
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + path + "?key=" + URLEncoder.encode(getSetting("apiKey", ""), StandardCharsets.UTF_8);
	}

	@Override
	protected Set<String> readSupportedLanguages() throws IOException, TranslationException {
		// Each entry of data.languages adds its language code, and duplicates collapse in the set.
		String answer = call(address("/languages"), "GET", Map.of(), null);
		try {
			JSONArray languages = new JSONObject(answer).getJSONObject("data").getJSONArray("languages");
			Set<String> codes = new HashSet<>();
			for (int i = 0; i < languages.length(); i++) {
				codes.add(languages.getJSONObject(i).getString("language"));
			}
			return codes;
		} catch (JSONException e) {
			throw new TranslationException("Unexpected answer of " + getName() + ": " + answer, e);
		}
	}

	@Override
	protected String translate(String text, boolean html, String sourceLanguageCode, String targetLanguageCode)
			throws IOException, TranslationException {
		JSONObject request = new JSONObject();
		// The text is sent as a one-element q array, source is left out when null, and format
		// follows the html flag.
		request.put("q", new JSONArray().put(text));
		request.put("target", targetLanguageCode);
		if (sourceLanguageCode != null) {
			request.put("source", sourceLanguageCode);
		}
		request.put("format", html ? "html" : "text");
		String answer = call(address(""), "POST", Map.of(), request.toString());
		try {
			// Only the first entry of data.translations is read, matching the single q element.
			return new JSONObject(answer).getJSONObject("data").getJSONArray("translations").getJSONObject(0)
				.getString("translatedText");
		} catch (JSONException e) {
			throw new TranslationException("Unexpected answer of " + getName() + ": " + answer, e);
		}
	}
}
