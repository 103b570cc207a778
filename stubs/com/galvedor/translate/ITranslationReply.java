// Stand-in for the runtime library type com.galvedor.translate.ITranslationReply (no registry serves it).
package com.galvedor.translate;

/**
 * Receives the result of a queued translation.
 */
@FunctionalInterface
public interface ITranslationReply {
	void onTranslationReply(Translation translation);
}
