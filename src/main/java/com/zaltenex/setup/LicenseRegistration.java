/*
 * Runs license registration on a background thread while the calling thread waits on lock. The
 * worker waits for the license server connection, signs the user up unless the account page
 * reports they already signed up or in, and then completes registration. Each server call returns
 * an error directly or delivers its result later through a callback that wakes monitor. Failures
 * end up in the feedback's return code, and abort interrupts the worker and stops the wait loops.
 */
package com.zaltenex.setup;

import com.galvedor.GenericCallback;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenceSystemComm;
import com.galvedor.license.ILicenseServerListener;
import com.galvedor.license.LicenseException;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.virtual.VirtualThreads;

import java.util.Map;

/**
 * Registers the user with the License System: creates the user if needed and
 * then completes the registration, on a background thread.
 */
class LicenseRegistration {
    private final SetupWizard wizard;
    private final IDesignerLicenseSystem licenseSystem;
    private final String userName;
    private final String passwordHash;
    private final Map<String, String> details;

    private Throwable failure;
    private boolean done;
    private boolean userExists;

    private Thread worker;
    private boolean aborted;

    /**
     * lock pairs the calling thread with the worker. monitor carries connection changes and
     * callback results from the license system.
     */
    private final Object lock = new Object(), monitor = new Object();
    private boolean connected;
    private final ILicenseServerListener connectionListener = new ILicenseServerListener() {
        @Override
        public void onConnected(final ILicenceSystemComm comm) {
            synchronized (monitor) {
                connected = true;
                monitor.notifyAll();
            }
        }

        @Override
        public void onClosed(final ILicenceSystemComm comm) {
            synchronized (monitor) {
                connected = false;
                monitor.notifyAll();
            }
        }
    };

    LicenseRegistration(final SetupWizard wizard, final String password, final Map<String, String> details) {
        this.wizard = wizard;
        licenseSystem = wizard.licenseSystem;
        userName = wizard.userPage.panel.email;
        passwordHash = UserAuthentication.getInstance().createNewPasswordHash(userName, password);
        this.details = details;
    }

    /**
     * The flag is set first, so a worker that starts afterwards interrupts itself. The local copy
     * keeps the worker from clearing the field between the null check and interrupt.
     */
    void abort() {
        aborted = true;
        final Thread worker = this.worker;
        if (worker != null) worker.interrupt();
    }

    /**
     * @return 1 if the user completed the registration, 0 if the user aborted
     * or -1 if an error occurred.
     */
    int register(final UIFeedBack<String> feedBack) {
        feedBack.updateFeedBack("Registering zalteNex Designer software...");

        return runRegistration(feedBack, result -> {
            // An error that is already recorded is kept. Otherwise a failure becomes "License
            // System error: ..." and success stays null, and null is what makes runRegistration
            // return 1.
            if (feedBack.getReturnCode() == null) {
                feedBack.setReturnCode((result != null ? ("License System error: " + result) : null));
            }
            return null;
        });
    }

    /**
     * Returns 0 if aborted before a worker starts. Returns -1 on abort or failure after the wait,
     * and also when a return code was set. Otherwise it returns 1. The loop restarts a worker only
     * when the wait ended with no abort, no failure and done still false.
     */
    private int runRegistration(final UIFeedBack<String> feedBack, final GenericCallback<Void, String> callback) {
        failure = null;
        done = false;
        synchronized (lock) {
            while (!done) {
                if (aborted) {
                    callback.onCallback("connection failed");
                    return 0;
                }
                VirtualThreads.getVirtualThreads().startThread(() -> {
                    worker = Thread.currentThread();

                    // small chance it may abort between startThread and here. better to check.
                    if (aborted) worker.interrupt();

                    try {
                        callback.onCallback(performRegistration(feedBack));
                        done = true;
                    } catch (final Throwable failure1) {
                        failure = failure1;
                    } finally {
                        // The field is cleared only if it still refers to this thread.
                        if (worker == Thread.currentThread()) worker = null;
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
                try {
                    lock.wait();
                } catch (final InterruptedException e) {
                }

                // Example: an abort during the wait gives "connection failed". A thrown
                // InterruptedException gives "interrupted", and any other throwable passes its own
                // message.
                final String message;
                if (aborted) {
                    message = "connection failed";
                } else if (failure instanceof InterruptedException) {
                    message = "interrupted";
                } else if (failure != null) {
                    message = failure.getMessage();
                } else continue;

                callback.onCallback(message);
                return -1;
            }
        }
        return (feedBack.getReturnCode() != null) ? -1 : 1;
    }

    private String performRegistration(final UIFeedBack<String> feedBack) throws InterruptedException, LicenseException {
        // Cleared before the listener is added, so the wait below ends on a reported connection,
        // an abort, or the countdown.
        connected = false;
        licenseSystem.addListener(connectionListener);
        try {
            synchronized (monitor) {
                if (!connected) {
                    feedBack.updateFeedBack("Waiting for License System connection...");
                    // Sixty waits of 500 ms allow up to 30 seconds. If the connection is still
                    // missing afterwards, awaitResult reports it when a callback result is needed.
                    int countdown = 30 * 2; // 30 seconds of retries (500ms each)
                    while (--countdown >= 0 && !connected && !aborted) {
                        monitor.wait(500);
                    }
                }
            }
            if (!userExists) {
                feedBack.updateFeedBack("Creating License user...");
                final String result = createUser();
                if (result != null) return result;
            }
            feedBack.updateFeedBack("Completing registration...");
            return completeRegistration();
        } finally {
            // The listener is removed whether the steps return, throw or are interrupted.
            licenseSystem.removeListener(connectionListener);
        }
    }

    /**
     * An empty string marks success, so that a null slot can still mean that no result has arrived
     * yet.
     */
    private Void storeResult(final String result, final String[] store) {
        store[0] = (result == null) ? "" : result;
        synchronized (monitor) {
            monitor.notifyAll();
        }
        return null;
    }

    /**
     * Called with monitor held. wait releases monitor so storeResult can notify. Returns null for
     * success and the message otherwise.
     */
    private String awaitResult(final String[] store) throws InterruptedException {
        if (store[0] == null) {
            long startTime = System.nanoTime();
            do {
                if (!connected) return "Lost connection to License System server";
                if (store[0] != null) break;

                // The remaining time is 90000 ms minus the elapsed time, so after 30 s it waits up
                // to 60000 ms.
                long timeout = 90000L + (startTime - System.nanoTime()) / 1_000_000; // 1.5 minutes
                if (timeout < 0) return "Timeout while processing License System operation (90s)";
                monitor.wait(timeout);
            } while (store[0] == null);
        }
        return store[0].isEmpty() ? null : store[0];
    }

    private String createUser() throws InterruptedException {
        final LicenseAccountPage panel = wizard.userPage.panel;
        if (panel.signedUp || panel.signedIn) {
            return null;
        }
        if (SetupWizard.devMode) System.err.println("> createUser");
        // Holding monitor from the call through the wait makes a callback on another thread block
        // in storeResult until awaitResult waits.
        synchronized (monitor) {
            final String[] store = new String[1];
            // A non-null direct return is an error and skips waiting for the callback.
            String result = licenseSystem.signUp(userName, passwordHash, details,
                    result2 -> storeResult(result2, store));
            if (result == null) result = awaitResult(store);
            if (SetupWizard.devMode) System.err.println("< createUser --> " + (result == null ? "OK" : result));
            return result;
        }
    }

    private String completeRegistration() throws LicenseException, InterruptedException {
        if (SetupWizard.devMode) System.err.println("> completeRegistration");
        synchronized (monitor) {
            final String store[] = new String[1];
            String result = licenseSystem.completeRegistration(result2 -> storeResult(result2, store));
            if (result == null) result = awaitResult(store);
            if (SetupWizard.devMode) System.err.println("< completeRegistration --> " + (result == null ? "OK" : result));
            return result;
        }
    }
}
