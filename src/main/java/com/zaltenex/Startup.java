/*
 * Runs the plugin's workbench startup and holds back work that must wait until it finishes.
 * Loading the class sets startingUp and starts StartupJobRescheduler. earlyStartup then checks for
 * unlimited crypto, starts the web server, loads licensing, enables the plugin and asks
 * ProjectManager to start. ProjectManager's success callback clears startingUp, stops the
 * rescheduler and runs the queued callbacks on the UI thread. Callers register through
 * callOnStart, isStartingUp(Runnable) or isStartingUp2, all under the Startup class lock; once
 * startingUp is false, callOnStart runs work directly instead of queuing it.
 */
package com.zaltenex;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.JavaManager;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.setup.SetupWizard;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.license.LicenseException;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Performs zalteNex startup. */
public class Startup implements IStartup {
	/**
	 * True from class load until ProjectManager reports success; written only under the class
	 * lock.
	 */
	private static boolean startingUp;
	/**
	 * Each queue is created on its first add and set back to null when emptied, so null means
	 * empty.
	 */
	private static ArrayList<Runnable> startupCallbacks;
	private static ArrayList<Runnable> lateStartupCallbacks;
	
	static {
		startingUp = true;
		StartupJobRescheduler.start();
	}

	public Startup() {
		synchronized (Startup.class) {
			// After startup has finished, a new instance does nothing.
			if (!startingUp) {
				return;
			}
		}

		Activator.getInstance();
		if (!ApplicationUI.isInstanceCreated()) {
			// Create the application UI later on the UI thread
			Display.getDefault().asyncExec(() -> ApplicationUI.getInstance());
		}
	}

	@Override
	public void earlyStartup() {
		Display display = Display.getDefault();
		if (!ApplicationUI.isInstanceCreated()) {
			display.asyncExec(() -> ApplicationUI.getInstance());
		}

		JavaManager.getInstance();
		// Blocks until the Activator has started. A null result ends startup here with startingUp
		// still true, so callbacks keep being queued.
		Activator pluginInstance = Activator.waitForStart();
		if (pluginInstance == null) {
			return;
		}

		String errMsg;
		// Without unlimited crypto, the plugin is disabled, editors are marked with an invalid
		// license, a modal error box is shown, and startup stops with startingUp still true.
		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			errMsg = "zalteNex does not function if the Java Unlimited JCE Policy is not enabled for the JRE/JDK";
			Activator.setEnabled(false);

			PropEditorPart.invalidLicense(new LicenseException(errMsg));
			Activator.messageBoxAsync("Java Unlimited Encryption Missing", errMsg, SWT.ICON_ERROR | SWT.OK
				| SWT.APPLICATION_MODAL);
			return;
		}

		// Start web server
		pluginInstance.startWebServer();

		// Initialize license system
		if (pluginInstance.initLicenseSystem() == null && reportLicenseFailure("Failed loading IIZI license system")) {
			// Reached only when the license system fails outside SetupWizard.DEBUG_ALWAYS_OK mode;
			// in that mode reportLicenseFailure returns false and startup continues.
			return;
		}

		Activator.setEnabled(true);

		pluginInstance.waitForWebServer();

		// Run queued startup callbacks once the workspace has started
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display2 = workbench.getDisplay();
		ProjectManager.getInstance().startup(() -> {
			// Success code
			synchronized (Startup.class) {
				// Cleared before the queues are drained, so from here on callOnStart runs
				// callbacks directly instead of adding to a queue that is already being emptied.
				startingUp = false;
			}
			StartupJobRescheduler.stop();
			if (!display2.isDisposed()) {
				try {
					// Draining goes through asyncExec so callbacks run on the display thread,
					// under a busy indicator.
					display2.asyncExec(() -> {
						if (!display2.isDisposed()) {
							BusyIndicator.showWhile(display2, () -> runQueuedCallbacks(workbench));
						}
					});
				} catch (Throwable ex) {
					ILog.SEVERE(this.getClass(), "Failed starting IIZI", ex);
				}
			}
		});

	}

	/**
	 * Logs the failure and shows a warning box. It returns true after disabling the plugin, or
	 * false in debug mode, where the plugin stays enabled.
	 */
	private boolean reportLicenseFailure(String errMsg) {
		boolean rc = true;
		ILog.log(1, "LicenseSystem", errMsg);
		if (SetupWizard.DEBUG_ALWAYS_OK) {
			errMsg += "\n\nAS THIS IS DEBUG MODE, all IIZI functions will work... :-)";
			rc = false;
		} else {
			Activator.setEnabled(false);
			PropEditorPart.invalidLicense(new LicenseException(errMsg));
		}
		Activator.messageBoxAsync("IIZI License", "The IIZI functionality is disabled in Eclipse.\n\nReason: " + errMsg,
			SWT.ICON_WARNING | SWT.OK);
		return rc;
	}

	/**
	 * Takes one callback at a time under the lock and runs it outside the lock, so a callback may
	 * queue more. Each pass empties the early queue before touching the late one. The loop stops
	 * when both queues are empty or the workbench is closing; a failing callback is logged and
	 * skipped.
	 */
	private void runQueuedCallbacks(IWorkbench workbench) {
		Runnable callback;
		while (!workbench.isClosing()) {
			callback = null;
			synchronized (Startup.class) {
				if (startupCallbacks != null) {
					callback = startupCallbacks.remove(0);
					if (startupCallbacks.isEmpty()) {
						startupCallbacks = null;
					}

				} else if (lateStartupCallbacks != null) {
					callback = lateStartupCallbacks.remove(0);
					if (lateStartupCallbacks.isEmpty()) {
						lateStartupCallbacks = null;
					}
				}
			}

			if (callback == null) {
				break;
			}
			try {
				callback.run();
			} catch (Throwable ex) {
				ILog.SEVERE(Startup.class, "Failed IIZI startup callback, ignoring it and continuing...", ex);
			}
		}
	}

	public static boolean isStartingUp() {
		// Reads the flag without taking the class lock.
		return startingUp;
	}

	/**
	 * While starting up, adds the callback to the early queue and returns true; a null callback
	 * only tests the flag. After startup it returns false and keeps nothing.
	 */
	public static boolean isStartingUp(Runnable callback) {
		synchronized (Startup.class) {
			if (!startingUp) {
				// Ouch, too late, startup code will never run again, just skip it and proceed...
				return false;
			}
			if (callback != null) {
				if (startupCallbacks == null) {
					startupCallbacks = new ArrayList<Runnable>();
				}
				startupCallbacks.add(callback);
			}
			return true;
		}
	}

	public static void callOnStart(Runnable callback) {
		if (!isStartingUp(callback)) {
			// Too late - startup has already occurred
			Display display = Display.getDefault();
			if (display.getThread() == Thread.currentThread()) {
				callback.run();
			} else {
				display.asyncExec(callback);
			}
		}
	}

	/**
	 * Same as isStartingUp(Runnable), but queues on the late list, whose callbacks run only after
	 * the early queue is empty.
	 */
	public static boolean isStartingUp2(Runnable callback) {
		synchronized (Startup.class) {
			if (!startingUp) {
				// Ouch, too late, startup code will never run again, just skip it and proceed...
				return false;
			}
			if (callback != null) {
				if (lateStartupCallbacks == null) {
					lateStartupCallbacks = new ArrayList<Runnable>();
				}
				lateStartupCallbacks.add(callback);
			}
			return true;
		}
	}
}
