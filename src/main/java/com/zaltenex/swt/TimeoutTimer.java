package com.zaltenex.swt;

import com.galvedor.ILog;

/**
 * Timer that calls a callback on the SWT thread when the time-out is exceeded,
 * with retrigger functionality.
 */
public class TimeoutTimer {

	private InvokeSWTLater timer;
	private final long timeoutMillis;
	private final java.lang.Runnable callback;
	private long triggerTime;
	private long startTime;

	/**
	 * Create a timer with the given timeout and callback.
	 *
	 * @param timeoutMillis the timeout
	 * @param callback      the callback to perform on SWT thread
	 */
	public TimeoutTimer(long timeoutMillis, Runnable callback) {
		this.timeoutMillis = timeoutMillis;
		this.callback = callback;

		retrigger();
	}

	public synchronized void stop() {
		triggerTime = 0;
		startTime = 0;
		if (timer != null) {
			timer.dispose();
			timer = null;
		}
	}

	public synchronized void retrigger() {

		long now = System.currentTimeMillis();
		// Returns early when less than timeoutMillis minus 100 ms has passed since the last start.
		// Repeated retriggers within that window do not reschedule.
		if (startTime != 0 && now - startTime < (timeoutMillis - 100)) {
			return;
		}

		startTime = now;

		this.triggerTime = System.currentTimeMillis() + timeoutMillis;

		if (timer != null) {
			timer.dispose();
		}

		timer = new InvokeSWTLater((int) timeoutMillis, () -> {
			long time;
			synchronized (TimeoutTimer.this) {
				time = triggerTime;

				if (time == 0 || timer == null || timer.isDisposed()) {
					// Stopped or disposed.
					return;
				}
			}

			// The callback runs only if it fires within 100 ms of the trigger time; otherwise it
			// retries through retrigger.
			if (Math.abs((int) (time - System.currentTimeMillis())) < 100) {

				try {
					callback.run();
				} catch (Throwable t) {
					ILog.SEVERE(getClass(), "Failed TimeoutTimer runnable callback", t);
				}
			} else {
				retrigger();
			}
		});
		timer.trigger();
	}

	/**
	 * Check if timer is scheduled to run.
	 *
	 * @return true if timer is scheduled
	 */
	public synchronized boolean isScheduled() {
		return timer != null && timer.isTriggered();
	}
}
