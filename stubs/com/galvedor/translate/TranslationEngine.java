// Stand-in for the runtime library type com.galvedor.translate.TranslationEngine (no registry serves it).
package com.galvedor.translate;

import com.galvedor.text.KString;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Translates texts with one queue per language pair and translator. A subclass names the
 * translators and makes the queues.
 */
public abstract class TranslationEngine implements ITranslationEngine {
	private static TranslationEngine instance;
	private final HashMap<String, TranslationQueue> queues = new HashMap<>();

	/**
	 * @param register true to make this the engine getInstance returns
	 */
	protected TranslationEngine(boolean register) {
		if (register)
			instance = this;
	}

	public static TranslationEngine getInstance() {
		return instance;
	}

	/** @return the translator for the languages, or null if none handles them */
	public abstract ITranslator getTranslator(String sourceLanguageCode, String targetLanguageCode);

	protected abstract TranslationQueue newTranslationQueue(String sourceLanguageCode, String targetLanguageCode, ITranslator translator);

	/** The proxy for a connection to the URL. */
	public Proxy getProxy(URL url) {
		return Proxy.NO_PROXY;
	}

	/** Sets up a connection for the proxy in use. */
	public void configureProxy(HttpURLConnection connection) {
	}

	@Override
	public boolean canTranslate(String sourceLanguageCode, String targetLanguageCode) {
		return getTranslator(sourceLanguageCode, targetLanguageCode) != null;
	}

	@Override
	public boolean translate(KString text, String sourceLanguageCode, String targetLanguageCode, ITranslationReply reply) {
		ITranslator translator = getTranslator(sourceLanguageCode, targetLanguageCode);
		if (translator == null)
			return false;
		TranslationQueue queue;
		synchronized (queues) {
			String key = sourceLanguageCode + '\n' + targetLanguageCode + '\n' + translator.getName();
			queue = queues.get(key);
			if (queue == null)
				queues.put(key, queue = newTranslationQueue(sourceLanguageCode, targetLanguageCode, translator));
		}
		queue.add(text, reply);
		return true;
	}

	public List<TranslationQueue> getQueues() {
		synchronized (queues) {
			return new ArrayList<>(queues.values());
		}
	}

	@Override
	public void cancel() {
		for (TranslationQueue queue : getQueues())
			queue.cancel();
	}

	/** Cancels and drops every queue, e.g. after the translators changed. */
	protected void clearLanguageQueue() {
		List<TranslationQueue> old;
		synchronized (queues) {
			old = new ArrayList<>(queues.values());
			queues.clear();
		}
		for (TranslationQueue queue : old)
			queue.cancel();
	}
}
