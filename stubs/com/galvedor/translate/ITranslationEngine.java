// Stand-in for the runtime library type com.galvedor.translate.ITranslationEngine (no registry serves it).
package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * Translates texts through the configured translators.
 */
public interface ITranslationEngine {
	/** @return null when ready, otherwise why the engine is not ready */
	String getReadyState();

	boolean isLanguageHandled(String languageCode);

	boolean canTranslate(String sourceLanguageCode, String targetLanguageCode);

	/**
	 * Queues a translation.
	 *
	 * @return false if no translator handles the languages, and the reply is then never called
	 */
	boolean translate(KString text, String sourceLanguageCode, String targetLanguageCode, ITranslationReply reply);

	/** Cancels every queued translation. */
	void cancel();
}
