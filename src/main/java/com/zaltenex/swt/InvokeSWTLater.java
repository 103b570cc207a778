package com.zaltenex.swt;

import com.galvedor.ILog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Class which invokes a runnable on the SWT thread with a repeat-trigger mode or not. Basically allows us to center the
 * point when we want to do something every X milli seconds or just once afterwards.
 * <p>
 * NOTE: Thread-safe.
 * <p>
 * Trigger and disposal states are strongly synchronized!
 */
public class InvokeSWTLater {

	private static Display display;

	/**
	 * Find the best display device possible. may be null.
	 * 
	 * @return the current display or a new instance if that hasn't been cleaned up by the OS. if there is no current
	 *         display, then returns null.
	 */
	static Display currentDisplay() {
		// The display is cached in a static field and shared by all instances.
		Display display = InvokeSWTLater.display;
		// Outside a running workbench the result is always null, so triggers are dropped.
		if (PlatformUI.isWorkbenchRunning()) {

			if (display == null) {
				display = InvokeSWTLater.display = Display.getDefault( );
			}
			if (display.isDisposed()) {
				display = InvokeSWTLater.display = null;
			}
		} else {
			display = InvokeSWTLater.display = null;
		}
		return display;
	}

	private final int delay;
	private final boolean repeating;
	private Runnable callback;
	private boolean pending;
	private int generation;
	private boolean disposed;

	/**
	 * Constructs an invoker without a callback. Must be provided during {@link #trigger(Runnable)}.
	 */
	public InvokeSWTLater() {
		this(0, true, null);
	}

	/**
	 * Constructs an invoker with a delay and without a callback. A delay of 0 uses only {@link Display#asyncExec(Runnable)}.
	 * <p>
	 * Callback must be provided during {@link #trigger(Runnable)}.
	 * 
	 * @param delay
	 *        timer delay in milli-seconds.
	 */
	public InvokeSWTLater(final int delay) {
		this(delay, true, null);
	}

	/**
	 * Constructs an invoker with a delay and a callback. A delay of 0 uses only {@link Display#asyncExec(Runnable)}.
	 * <p>
	 * 
	 * @param delay
	 *        timer delay in milli-seconds.
	 */
	public InvokeSWTLater(final int delay, final Runnable callback) {
		this(delay, true, callback);
	}

	/**
	 * Constructs an invoker with a delay in milli-seconds and a callback.
	 * 
	 * @param delay
	 *        timer delay in milli-seconds or 0 to make it execute asynchronously.
	 * @param callback
	 *        callback to invoke
	 */
	public InvokeSWTLater(final int delay, final boolean repeat, final Runnable callback) {
		this.delay = delay;
		this.callback = callback;
		// Repetition needs a positive delay. A delay of 0 never repeats, even if repeat is true.
		this.repeating = delay > 0 && repeat;
	}

	/**
	 * @return true if this callback has been disposed of.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Dispose of the timer, anything triggered from now on will not be executed.
	 */
	public synchronized void dispose() {
		disposed = true;
	}

	/**
	 * Sets a new callback, something that was provided in the constructor.
	 * 
	 * @param callback
	 *        new callback to use
	 * @throws NullPointerException
	 *         if the runnable is null
	 */
	public void setCallback(final Runnable callback) {
		if (callback == null) {
			throw new NullPointerException("callback==null");
		}
		this.callback = callback;
	}

	/**
	 * Trigger the execution with previously set callback (using constructor or {@link #setCallback(Runnable)}).
	 */
	public void trigger() {
		trigger(callback);
	}

	/**
	 * Trigger the execution.
	 * 
	 * @param runnable
	 *        callback to invoke
	 * @throws NullPointerException
	 *         if the runnable is null
	 */
	public void trigger(final Runnable runnable) {
		if (runnable == null) {
			throw new NullPointerException("callback==null");
		}
		synchronized (this) {
			if (disposed) {
				return;
			}
			Display display = currentDisplay();
			if (display != null && isDisplayUsable(display)) {
				if (repeating) {
					// a newer trigger or a cancel bumps the generation and discards this run
					final int gen = ++generation;
					// The run takes two hops, asyncExec and then timerExec, and the generation is
					// checked at each, so a later trigger or cancel in between discards this run.
					display.asyncExec(() -> {
						synchronized (this) {
							if (gen != generation) {
								return;
							}
						}
						if (isDisplayUsable(display)) {
							display.timerExec(delay, () -> {
								synchronized (this) {
									if (gen != generation) {
										return;
									}
								}
								runCallback(display, runnable);
							});
						}
					});
				}
				// At most one run is pending at a time. Further triggers while one is pending are
				// merged into it, even with a different runnable.
				if (pending) {
					return;
				}
				pending = true;
				final int runGen = generation;
				display.asyncExec(() -> {
					if (delay != 0) {
						synchronized (this) {
							// A cancel between posting and running clears pending, so no timer is
							// started.
							if (!pending) {
								return;
							}
						}
						if (isDisplayUsable(display)) {
							display.timerExec(delay, () -> {
								synchronized (this) {
									if (!repeating && runGen != generation) {
										return;
									}
								}
								runCallback(display, runnable);
							});
						}
					} else {
						runCallback(display, runnable);
					}
				});
			}
		}
	}

	private boolean isDisplayUsable(final Display display) {
		// This unlocked check is repeated under the lock, so the result reflects a dispose from
		// another thread.
		if (disposed || display.isDisposed() || !PlatformUI.isWorkbenchRunning()) {
			// System shutdown might be underway
			return false;
		}
		synchronized (this) {
			return !disposed;
		}
	}

	private void runCallback(final Display display, final Runnable runnable) {
		if (isDisplayUsable(display)) {
			synchronized (this) {
				// Pending is cleared before the callback runs, so the callback can trigger again
				// and be scheduled anew.
				if (disposed || !pending) {
					return;
				}

				// mark as done
				pending = false;
			}

			try {
				runnable.run();
			} catch (Throwable e) {
				ILog.SEVERE(InvokeSWTLater.class, "Failed invoking callback", e);
			}
		}
	}

	/**
	 * @return true if a execution of the callback is currently pending
	 */
	public boolean isTriggered() {
		// This read is not synchronized, so the value may already be stale when returned.
		return pending;
	}

	/**
	 * Cancel a pending triggered callback that has not been executed as yet (if pending or triggered).
	 * 
	 * @return true if something was cancelled.
	 */
	public synchronized boolean cancel() {
		if (!disposed) {
			// Bumping the generation makes any already scheduled repeating or delayed runs exit
			// without running.
			generation++;
			if (pending) {
				pending = false;
				return true;
			}
		}
		return false;
	}

}
