// Stand-in for the runtime library type com.galvedor.translate.Translation (no registry serves it).
package com.galvedor.translate;

import com.galvedor.text.KString;

/**
 * The result of translating one text: the translated text, or the error with the source text
 * kept as the translated text.
 */
public class Translation {
	public final ITranslator translator;
	public final KString sourceText;
	public final String translatedText;
	public final String sourceLanguageCode;
	public final String targetLanguageCode;
	public final Throwable error;
	public final boolean success;

	public Translation(ITranslator translator, KString sourceText, String translatedText, String sourceLanguageCode,
			String targetLanguageCode) {
		this(translator, sourceText, translatedText, sourceLanguageCode, targetLanguageCode, null);
	}

	public Translation(ITranslator translator, KString sourceText, String translatedText, String sourceLanguageCode,
			String targetLanguageCode, Throwable error) {
		this.translator = translator;
		this.sourceText = sourceText;
		this.translatedText = translatedText;
		this.sourceLanguageCode = sourceLanguageCode;
		this.targetLanguageCode = targetLanguageCode;
		this.error = error;
		this.success = error == null;
	}
}
