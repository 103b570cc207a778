// Stand-in for the runtime library type com.galvedor.translate.TranslationQueue (no registry serves it).
package com.galvedor.translate;

import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The texts waiting to be translated from one language to another by one translator. Subclasses
 * run the work: scheduleJobInstance starts a job when texts are added, and the job takes them with
 * processQueuedElement or getAll and hands each result to onCompleted.
 */
public abstract class TranslationQueue {
	protected final String sourceLanguageCode;
	protected final String targetLanguageCode;
	protected final String sourceLanguageDescription;
	protected final String targetLanguageDescription;
	protected final ITranslator translator;

	/** Waiting texts, each with the replies that wait for it. */
	private final LinkedHashMap<KString, List<ITranslationReply>> waiting = new LinkedHashMap<>();
	/** Texts handed to the job and not completed yet. */
	private final LinkedHashMap<KString, List<ITranslationReply>> running = new LinkedHashMap<>();
	private boolean jobScheduled;
	private volatile boolean canceled;
	private long translatedCount;

	protected TranslationQueue(String sourceLanguageCode, String targetLanguageCode, ITranslator translator) {
		this.sourceLanguageCode = sourceLanguageCode;
		this.targetLanguageCode = targetLanguageCode;
		this.translator = translator;
		this.sourceLanguageDescription = sourceLanguageCode == null ? "detected language" : LanguageMatch.getDescription(sourceLanguageCode);
		this.targetLanguageDescription = LanguageMatch.getDescription(targetLanguageCode);
	}

	/** Starts the job that processes the queue. */
	protected abstract void scheduleJobInstance();

	/** Forgets the job, which has ended. */
	protected abstract void clearJobInstance();

	/** Stops the running job. */
	protected abstract void cancelJob();

	void add(KString text, ITranslationReply reply) {
		synchronized (this) {
			canceled = false;
			List<ITranslationReply> replies = running.get(text);
			if (replies == null)
				replies = waiting.computeIfAbsent(text, k -> new ArrayList<>());
			replies.add(reply);
			if (jobScheduled)
				return;
			jobScheduled = true;
		}
		scheduleJobInstance();
	}

	public synchronized int getQueueElementCount() {
		return waiting.size() + running.size();
	}

	public synchronized long getTranslatedCount() {
		return translatedCount;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Takes every waiting text for the job.
	 *
	 * @return the texts, or null when none are waiting (the job then ends)
	 */
	protected KString[] getAll() {
		synchronized (this) {
			if (waiting.isEmpty() || canceled) {
				endJob();
				return null;
			}
			KString[] all = waiting.keySet().toArray(new KString[waiting.size()]);
			running.putAll(waiting);
			waiting.clear();
			return all;
		}
	}

	/**
	 * Translates the first waiting text.
	 *
	 * @return false when none was waiting (the job then ends)
	 */
	protected boolean processQueuedElement() {
		KString text;
		synchronized (this) {
			Iterator<Map.Entry<KString, List<ITranslationReply>>> it = waiting.entrySet().iterator();
			if (!it.hasNext() || canceled) {
				endJob();
				return false;
			}
			Map.Entry<KString, List<ITranslationReply>> entry = it.next();
			it.remove();
			text = entry.getKey();
			running.put(text, entry.getValue());
		}
		Translation translation;
		try {
			translation = translator.translate(text, sourceLanguageCode, targetLanguageCode);
		} catch (Throwable t) {
			translation = new Translation(translator, text, text.getRawString(), sourceLanguageCode, targetLanguageCode, t);
		}
		onCompleted(text, translation);
		return true;
	}

	private void endJob() {
		jobScheduled = false;
		clearJobInstance();
	}

	/** Hands the result to every reply waiting for the text. */
	protected void onCompleted(KString text, Translation translation) {
		List<ITranslationReply> replies;
		synchronized (this) {
			replies = running.remove(text);
			if (replies == null)
				replies = waiting.remove(text);
			translatedCount++;
		}
		if (replies != null && !canceled) {
			for (ITranslationReply reply : replies)
				reply.onTranslationReply(translation);
		}
	}

	/** Drops every waiting text and stops the job. */
	public void cancel() {
		synchronized (this) {
			canceled = true;
			waiting.clear();
			running.clear();
			jobScheduled = false;
		}
		cancelJob();
		clearJobInstance();
	}

	/** The translator is no longer configured: the queue stops and drops its texts. */
	public void deconfigure() {
		cancel();
	}
}
