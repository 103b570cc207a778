// Stand-in for the runtime library type com.galvedor.Worker (no registry serves it).
package com.galvedor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue of work run one item at a time by the thread that calls {@link #process()}.
 */
public class Worker {

	private final String name;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	/**
	 * @param name a name for log messages, or null.
	 */
	public Worker(String name) {
		this.name = name != null ? name : "Worker";
	}

	public void post(Runnable runnable) {
		queue.add(runnable);
	}

	public void post(WorkerTask<?, ?, ?> task) {
		queue.add(() -> {
			try {
				task.execute(null, null);
			} catch (Exception e) {
				ILog.SEVERE(Worker.class, name + ": task failed", e);
			}
		});
	}

	/**
	 * Runs the posted work in order until the calling thread is interrupted. A failing item is logged
	 * and the next one runs.
	 */
	public void process() {
		for (;;) {
			Runnable r;
			try {
				r = queue.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			try {
				r.run();
			} catch (Throwable t) {
				ILog.SEVERE(Worker.class, name + ": work item failed", t);
			}
		}
	}

}
