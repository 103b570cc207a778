package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * A translator calling a translation service over HTTP. Its settings (key, service address, ...)
 * are kept in the plug-in's preference store under "com.zaltenex.translate.&lt;prefix&gt;.".
 */
public abstract class HttpTranslator implements IEditorTranslator {

	private final String prefix;
	/**
	 * This set is replaced as a whole, never changed in place, and readers copy the reference
	 * once. Empty means not read yet, or forgotten by deconfigure.
	 */
	private volatile Set<String> supportedLanguages = Collections.emptySet();

	/**
	 * @param prefix the name of the translator in its preference keys
	 */
	protected HttpTranslator(String prefix) {
		// The prefix ends with a dot, so keys read like "com.zaltenex.translate.google.apiKey".
		this.prefix = "com.zaltenex.translate." + prefix + ".";
	}

	/** The preference store, or null while the plug-in is not started. */
	protected static IPreferenceStore getStore() {
		Activator activator = Activator.getInstance();
		return activator != null ? activator.getPreferenceStore() : null;
	}

	/** Marks the translator class as being in the trial, whose translations are counted. */
	protected static void setDemo(Class<? extends HttpTranslator> translatorClass) {
		IPreferenceStore store = getStore();
		if (store != null) {
			store.setValue("translationDemo." + translatorClass.getName(), true);
		}
	}

	/** The setting, or the default when it is not set. */
	protected String getSetting(String name, String defaultValue) {
		IPreferenceStore store = getStore();
		String value = store != null ? store.getString(prefix + name) : "";
		// An empty stored string counts as unset and gives the default. Without a store the
		// default is returned.
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	protected void setSetting(String name, String value) {
		IPreferenceStore store = getStore();
		if (store != null) {
			// Null is stored as "", which later reads back as the default.
			store.setValue(prefix + name, value != null ? value : "");
		}
	}

	/** The names of the settings, as stored. */
	protected abstract String[] getSettingNames();

	/** The labels of the settings in the configuration dialog. */
	protected abstract String[] getSettingLabels();

	/** The default values of the settings. */
	protected abstract String[] getSettingDefaults();

	/** The setting holding the key of the service. */
	protected abstract String getKeySetting();

	/** Reads the codes of the languages the service translates. */
	protected abstract Set<String> readSupportedLanguages() throws IOException, TranslationException;

	/** Translates the text; html tells whether it is HTML or plain text. */
	protected abstract String translate(String text, boolean html, String sourceLanguageCode, String targetLanguageCode)
			throws IOException, TranslationException;

	@Override
	public boolean configure(Shell parent) {
		String[] names = getSettingNames();
		String[] defaults = getSettingDefaults();
		// names, labels and defaults are parallel arrays and must have the same length.
		String[] values = new String[names.length];
		boolean[] secret = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = getSetting(names[i], defaults[i]);
			// Only the key setting is masked in the dialog.
			secret[i] = names[i].equals(getKeySetting());
		}
		TranslatorSettingsDialog dialog = new TranslatorSettingsDialog(parent, getName(), getSettingLabels(), values, secret);
		// On OK the dialog writes the edited values into the values array. Cancel leaves the
		// stored settings unchanged.
		if (dialog.open() != Window.OK) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			setSetting(names[i], values[i]);
		}
		// A configured key ends the trial of this translator
		IPreferenceStore store = getStore();
		if (store != null) {
			store.setValue("translationDemo." + getClass().getName(), false);
		}
		return true;
	}

	@Override
	public void deconfigure() {
		// Without a key, getReadyState is no longer null, so canTranslate is false and translate
		// fails.
		setSetting(getKeySetting(), "");
		IPreferenceStore store = getStore();
		if (store != null) {
			store.setValue("translationDemo." + getClass().getName(), false);
		}
		// The languages are forgotten, so every language counts as handled until they are read
		// again.
		supportedLanguages = Collections.emptySet();
	}

	@Override
	public String getReadyState() {
		return getSetting(getKeySetting(), "").isEmpty() ? "not configured (no key)" : null;
	}

	@Override
	public void updateSupportedLanguages() {
		try {
			// The set is copied and made read-only. On failure the previous set stays.
			supportedLanguages = Collections.unmodifiableSet(new HashSet<>(readSupportedLanguages()));
		} catch (IOException | TranslationException e) {
			ILog.WARNING(getClass(), "Failed reading the languages of " + getName(), e);
		}
	}

	@Override
	public String getLanguageCode(String languageCode) {
		Set<String> languages = supportedLanguages;
		// Null means no mapping is needed: the list is unknown, or the code is supported as it is.
		if (languageCode == null || languages.isEmpty() || languages.contains(languageCode)) {
			return null;
		}
		// "pt-BR" is asked as "pt" when the service only knows the language
		int dash = languageCode.indexOf('-');
		if (dash > 0 && languages.contains(languageCode.substring(0, dash))) {
			return languageCode.substring(0, dash);
		}
		return null;
	}

	@Override
	public boolean isLanguageHandled(String languageCode) {
		Set<String> languages = supportedLanguages;
		if (languages.isEmpty()) {
			// Not read yet: the service decides
			return true;
		}
		String code = getLanguageCode(languageCode);
		// For example, with languages {"pt"}, "pt-BR" maps to "pt" and is handled, while "xx" is
		// not.
		return languages.contains(code != null ? code : languageCode);
	}

	@Override
	public boolean canTranslate(String sourceLanguageCode, String targetLanguageCode) {
		// A null source is not checked and is passed on as null.
		return getReadyState() == null && isLanguageHandled(targetLanguageCode)
			&& (sourceLanguageCode == null || isLanguageHandled(sourceLanguageCode));
	}

	@Override
	public Translation translate(KString text, String sourceLanguageCode, String targetLanguageCode) throws TranslationException {
		if (getReadyState() != null) {
			throw new TranslationException(getName() + " is " + getReadyState());
		}
		try {
			String translated = translate(text.getRawString(), text.isHTML(), sourceLanguageCode, targetLanguageCode);
			return new Translation(this, text, translated, sourceLanguageCode, targetLanguageCode);
		} catch (IOException e) {
			// Only IOException is wrapped; a TranslationException from the service passes through
			// unchanged.
			throw new TranslationException(getName() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Calls the service.
	 *
	 * @param address the address with its query
	 * @param method "GET" or "POST"
	 * @param headers the request headers
	 * @param body the JSON body of a POST, or null
	 * @return the body of the answer
	 * @throws TranslationException when the service answers with an error
	 */
	protected String call(String address, String method, Map<String, String> headers, String body)
			throws IOException, TranslationException {
		URL url;
		try {
			// An address that is not a valid URI or URL becomes an IOException.
			url = new URI(address).toURL();
		} catch (Exception e) {
			throw new IOException("Invalid service address " + address, e);
		}
		TranslationEngine engine = TranslationEngine.getInstance();
		Proxy proxy = engine != null ? engine.getProxy(url) : Proxy.NO_PROXY;
		// With no engine, or a null proxy, the connection is direct.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY);
		try {
			if (engine != null) {
				engine.configureProxy(connection);
			}
			// Connecting is limited to 15 s and reading to 60 s. A timeout surfaces as an
			// IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				// Output must be enabled before getOutputStream is called. A body is sent only
				// when it is non-null.
				connection.setDoOutput(true);
				// This is set after the custom headers, so it replaces any Content-Type given in
				// them.
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// From 400 on the body comes from the error stream, which may be null; the text is
			// then empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in != null ? read(in) : "";
			if (status >= 400) {
				// The body of the error answer is part of the message.
				throw new TranslationException(getName() + " answered HTTP " + status + ": " + answer);
			}
			return answer;
		} finally {
			// disconnect runs on every path, including errors.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// The stream is closed after reading. The bytes are always decoded as UTF-8, whatever the
		// answer's charset.
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
