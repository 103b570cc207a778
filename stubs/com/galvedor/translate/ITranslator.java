// Stand-in for the runtime library type com.galvedor.translate.ITranslator (no registry serves it).
package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * A translation service.
 */
public interface ITranslator {
	String getName();

	/** @return null when ready, otherwise why the translator is not ready */
	String getReadyState();

	void updateSupportedLanguages();

	/** @return the code this translator uses for the language, or null to use the code as is */
	String getLanguageCode(String languageCode);

	boolean isLanguageHandled(String languageCode);

	boolean canTranslate(String sourceLanguageCode, String targetLanguageCode);

	Translation translate(KString text, String sourceLanguageCode, String targetLanguageCode) throws TranslationException;

	void deconfigure();
}
