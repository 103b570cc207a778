// Stand-in for the runtime library type com.galvedor.translate.TranslationException (no registry serves it).
package com.galvedor.translate;

public class TranslationException extends Exception {
	private static final long serialVersionUID = 1L;

	public TranslationException(String message) {
		super(message);
	}

	public TranslationException(String message, Throwable cause) {
		super(message, cause);
	}
}
