/*
 * Implements the HttpTranslator hooks for the Microsoft Translator v3 REST service, with the
 * settings subscriptionKey, region and address. The language codes are the keys of the answer's
 * translation object. A translation is a POST with its options in the query and the text in a JSON
 * array body, authenticated by headers. An answer of unexpected shape becomes a
 * TranslationException holding the raw answer.
 */
package com.zaltenex.translate.microsoft;

import com.zaltenex.translate.HttpTranslator;
import com.galvedor.translate.TranslationException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Microsoft Azure AI Translator (v3) over HTTP: the subscription key, its region and the service
 * address are settings.
 */
public class AzureCognitiveServices extends HttpTranslator {

	/** The service address used when none is set. */
	public static final String DEFAULT_ADDRESS = "https://api.cognitive.microsofttranslator.com";

	public AzureCognitiveServices() {
		super("azure");
	}

	/** Puts the translator in the trial, whose translations are counted. */
	public static void setDemo() {
		setDemo(AzureCognitiveServices.class);
	}

	@Override
	public String getName() {
		return "Microsoft Azure Translator";
	}

	@Override
	protected String[] getSettingNames() {
		return new String[] { "subscriptionKey", "region", "address" };
	}

	@Override
	protected String[] getSettingLabels() {
		return new String[] { "Subscription key:", "Region (optional):", "Service address:" };
	}

	@Override
	protected String[] getSettingDefaults() {
		return new String[] { "", "", DEFAULT_ADDRESS };
	}

	@Override
	protected String getKeySetting() {
		return "subscriptionKey";
	}

	/**
	 * The key is not part of the address. One trailing slash of the base is dropped before the
	 * path and query are appended.
	 */
	private String address(String pathAndQuery) {
		String base = getSetting("address", DEFAULT_ADDRESS);
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + pathAndQuery;
	}

	private Map<String, String> headers() {
		HashMap<String, String> headers = new HashMap<>();
		// The key header is always sent, even when empty; the region header is sent only when a
		// region is set.
		headers.put("Ocp-Apim-Subscription-Key", getSetting("subscriptionKey", ""));
		String region = getSetting("region", "");
		if (!region.isEmpty()) {
			headers.put("Ocp-Apim-Subscription-Region", region);
		}
		return headers;
	}

	@Override
	protected Set<String> readSupportedLanguages() throws IOException, TranslationException {
		// This request is sent with no extra headers, so it carries no subscription key.
		String answer = call(address("/languages?api-version=3.0&scope=translation"), "GET", Map.of(), null);
		try {
			// Only the keys of the translation object are kept, so
			// {"translation":{"de":{},"fr":{}}} gives de and fr.
			return new JSONObject(answer).getJSONObject("translation").keySet();
		} catch (JSONException e) {
			throw new TranslationException("Unexpected answer of " + getName() + ": " + answer, e);
		}
	}

	@Override
	protected String translate(String text, boolean html, String sourceLanguageCode, String targetLanguageCode)
			throws IOException, TranslationException {
		// Query values are URL-encoded, from is added only for a non-null source, and textType
		// follows the html flag.
		StringBuilder query = new StringBuilder("/translate?api-version=3.0&to=");
		query.append(URLEncoder.encode(targetLanguageCode, StandardCharsets.UTF_8));
		if (sourceLanguageCode != null) {
			query.append("&from=").append(URLEncoder.encode(sourceLanguageCode, StandardCharsets.UTF_8));
		}
		query.append("&textType=").append(html ? "html" : "plain");
		String body = new JSONArray().put(new JSONObject().put("Text", text)).toString();
		String answer = call(address(query.toString()), "POST", headers(), body);
		try {
			// The answer holds one entry per sent text, and the first translation of the first
			// entry is returned.
			return new JSONArray(answer).getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
		} catch (JSONException e) {
			throw new TranslationException("Unexpected answer of " + getName() + ": " + answer, e);
		}
	}
}
