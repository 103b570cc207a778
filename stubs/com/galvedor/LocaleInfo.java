// Stand-in for the runtime library type com.galvedor.LocaleInfo (no registry serves it).
package com.galvedor;

import java.text.Collator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A locale with its collator, one shared instance per locale.
 */
public final class LocaleInfo {

	private static final ConcurrentHashMap<Locale, LocaleInfo> INSTANCES = new ConcurrentHashMap<>();

	public static final LocaleInfo DEFAULT_LOCALEINFO = getLocaleInfo(Locale.getDefault());

	public static final LocaleInfo ENGLISH_LOCALEINFO = getLocaleInfo(Locale.ENGLISH);

	private final Locale locale;
	private final Collator collator;

	private LocaleInfo(Locale locale) {
		this.locale = locale;
		this.collator = Collator.getInstance(locale);
	}

	public static LocaleInfo getLocaleInfo(Locale locale) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(locale, "locale"), LocaleInfo::new);
	}

	/**
	 * @param languageCode a language tag such as "en", "sv-SE" or "en_US".
	 */
	public static LocaleInfo getLocaleInfo(String languageCode) {
		return getLocaleInfo(Locale.forLanguageTag(languageCode.replace('_', '-')));
	}

	/**
	 * The locale of the running JVM.
	 *
	 * @param english true for English instead of the JVM locale.
	 */
	public static LocaleInfo getCurrent(boolean english) {
		return english ? ENGLISH_LOCALEINFO : getLocaleInfo(Locale.getDefault());
	}

	Locale getLocale() {
		return locale;
	}

	public String getLanguageCode() {
		return locale.toLanguageTag();
	}

	/**
	 * @return a new collator for this locale (collators are not thread-safe).
	 */
	public Collator getCollator() {
		return (Collator) collator.clone();
	}

	@Override
	public String toString() {
		return getLanguageCode();
	}

}
