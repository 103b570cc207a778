// Stand-in for the runtime library type com.galvedor.virtual.VirtualThreads (no registry serves it).
package com.galvedor.virtual;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts work on virtual threads.
 */
public final class VirtualThreads {

	private static final VirtualThreads INSTANCE = new VirtualThreads();

	private VirtualThreads() {
	}

	public static VirtualThreads getVirtualThreads() {
		return INSTANCE;
	}

	public Thread startThread(Runnable runnable) {
		return Thread.ofVirtual().start(runnable);
	}

	public Thread startThread(Runnable runnable, String name) {
		return Thread.ofVirtual().name(name).start(runnable);
	}

	/**
	 * @param priority ignored: virtual threads all have normal priority.
	 */
	public Thread startThread(Runnable runnable, String name, int priority) {
		return startThread(runnable, name);
	}

	/**
	 * @return an executor running as many tasks at a time as there are processors, for work that
	 *         keeps a processor busy; closing it waits for its tasks.
	 */
	public ExecutorService newExecutorForProcessor() {
		return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
			Thread.ofVirtual().name("Processor-", 0).factory());
	}

}
