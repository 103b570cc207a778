/*
 * Watches build jobs through the job manager and keeps one static state, READY, INHIBIT or BUSY,
 * shared by every caller. Each move away from READY puts JavaManager into a refactor hold and
 * stops the fallback timer, and the move back to READY releases the hold. Listener notifications
 * are coalesced: at most one UI-thread task is queued at a time, and it reads the latest readiness
 * when it runs. The listeners set serves as the lock for the state fields. Job events arrive only
 * after start or buildStarted has created the instance, and stop disposes it and forces READY.
 */
package com.zaltenex.java;

import com.zaltenex.swt.TimeoutTimer;

import java.util.LinkedHashSet;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/** Tracks whether workspace builds are running, holds JavaManager refactoring meanwhile and notifies listeners of the sync state. */
public class SyncState implements IJobChangeListener {
    /**
     * Starts as READY, so until a build is reported the code counts as synchronized and no
     * refactor hold is taken.
     */
    private static SyncStateValue state = SyncStateValue.READY;

    private static SyncState instance; // Non-null while the SyncState instance is active
    private static final LinkedHashSet<ISyncStateListener> listeners = new LinkedHashSet<>(); // Also used as the lock for the state fields
    /**
     * Fires 3000 ms after done() re-arms it; a transition away from READY and dispose both stop
     * it, and it also resets to READY when tracking has been stopped.
     */
    private static final TimeoutTimer timeoutTimer = new TimeoutTimer(3000L, () -> { // Falls back to READY once builds are idle
        if (instance == null || isBuildIdle()) {
            transitionTo(SyncStateValue.READY);
        }
    });
    /**
     * Keeps enterRefactorHold and exitRefactorHold paired, so repeated moves between non-READY
     * states take the hold only once.
     */
    private static boolean refactorHeld;
    private static boolean notifyPending; // True when listeners will soon be notified of the current sync state
    private static boolean lastSyncReady; // Next state that listeners will be notified of
    /**
     * Written under the listeners lock so queued notification tasks see it before calling
     * listeners.
     */
    private boolean disposed;

    private enum SyncStateValue {
        READY,
        INHIBIT,
        BUSY,
        AUTOBUILD_DISABLED
    }

    /**
     * Reports busy only when the job manager is not idle and at least one auto-build, manual-build
     * or project-family job is present; an idle manager short-circuits the three family lookups.
     */
    private static boolean isBuildIdle() {
        IJobManager jobManager = Job.getJobManager();
        if (!jobManager.isIdle() && (jobManager.find(ResourcesPlugin.FAMILY_AUTO_BUILD).length != 0
            || jobManager.find(ResourcesPlugin.FAMILY_MANUAL_BUILD).length != 0 || jobManager.find("IIZI Project").length != 0)) {
            return false;
        }
        return true;
    }

    public static void addSyncStateListener(ISyncStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeSyncStateListener(ISyncStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Creating the instance registers it with the job manager, so repeated calls keep the single
     * existing listener.
     */
    public static void start() {
        synchronized (listeners) {
            if (instance == null) {
                instance = new SyncState();
            }
        }
    }

    /**
     * Disposal happens under the lock, but the READY transition runs afterwards so the refactor
     * hold is released; because instance is now null, no listener notification is queued.
     */
    public static void stop() {
        synchronized (listeners) {
            if (instance != null) {
                instance.dispose();
                instance = null;
            }
        }
        transitionTo(SyncStateValue.READY);
    }

    /**
     * Acts only when no instance is registered and the state is READY; otherwise the call changes
     * nothing.
     */
    public static void enterInhibitState() {
        if (instance == null && state == SyncStateValue.READY) { // Only change from READY
            transitionTo(SyncStateValue.INHIBIT);
        }
    }

    /**
     * Uses the stored state rather than getEffectiveState, adding the auto-build check separately.
     */
    public static boolean isSynchronized() {
        return state == SyncStateValue.READY && ResourcesPlugin.getWorkspace().isAutoBuilding();
    }

    /** Returns the effective sync state, accounting for whether auto-building is enabled system-wide. */
    private static SyncStateValue getEffectiveState() {
        // With auto-building off this reports AUTOBUILD_DISABLED whatever is stored, so done()
        // keeps checking whether builds have gone idle.
        return ResourcesPlugin.getWorkspace().isAutoBuilding() ? state : SyncStateValue.AUTOBUILD_DISABLED;
    }

    /**
     * The description is written back only when the flag actually differs, avoiding a workspace
     * description update that is not needed.
     */
    public static void setAutoBuilding(boolean autoBuild) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description = workspace.getDescription();
        if (description.isAutoBuilding() != autoBuild) {
            description.setAutoBuilding(autoBuild);
            workspace.setDescription(description);
        }
    }

    /**
     * Lazily starts tracking so later job completions can bring the state back to READY.
     */
    public static void buildStarted() {
        if (instance == null) {
            start();
        }
        transitionTo(SyncStateValue.BUSY);
    }

    /** Returns true if the state changed to the requested state, or false if it was already in the requested state. */
    private static boolean transitionTo(SyncStateValue newState) {
        boolean changed = SyncState.updateState(newState);
        if (changed) {
            synchronized (listeners) {
                // For example READY to BUSY queues one task; if BUSY to READY follows before it
                // runs, only this flag changes and listeners hear true once.
                lastSyncReady = newState == SyncStateValue.READY;
                SyncState current = instance;
                if (!notifyPending && current != null && !current.disposed) { // If one is already pending, don't queue any more up
                    Display display = Display.getDefault();
                    if (display != null && !display.isDisposed()) {
                        notifyPending = true;
                        // Disposal is checked before and again inside the UI-thread work, since
                        // dispose can happen between queuing and running.
                        display.asyncExec(() -> {
                            if (!current.disposed && !display.isDisposed()) {
                                display.syncExec(() -> {
                                    boolean ready;
                                    synchronized (listeners) { // Skip the notification once disposed
                                        if (current.disposed || display.isDisposed()) {
                                            return;
                                        }
                                        // Cleared under the lock before the loop, so transitions
                                        // made while listeners run queue a fresh notification.
                                        notifyPending = false;
                                        ready = lastSyncReady;
                                    }
                                    for (ISyncStateListener listener : listeners) {
                                        listener.onSyncStateChanged(ready);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
        return changed;
    }

    private static boolean updateState(SyncStateValue newState) {
        synchronized (listeners) {
            // Same-state requests return false here, leaving the refactor hold and the timer
            // untouched.
            if (newState == state) {
                return false;
            }
            state = newState;
        }
        if (newState == SyncStateValue.READY) {
            if (refactorHeld) {
                refactorHeld = false;
                JavaManager.getInstance().exitRefactorHold(); // Called outside the lock
            }
        } else {
            // Leaving READY cancels any pending timer fallback.
            timeoutTimer.stop();
            if (!refactorHeld) {
                refactorHeld = true;
                JavaManager.getInstance().enterRefactorHold();
            }
        }
        return true;
    }

    private SyncState() {
        Job.getJobManager().addJobChangeListener(this);
    }

    /**
     * The disposed flag is set last, under the lock, so queued notifications that run afterwards
     * skip the listeners.
     */
    private void dispose() {
        timeoutTimer.stop();
        Job.getJobManager().removeJobChangeListener(this);
        synchronized (listeners) {
            disposed = true;
        }
    }

    @Override
    public void scheduled(IJobChangeEvent event) {
        Job job = event.getJob();
        if (job.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD) || job.belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD) || job.belongsTo("IIZI Project")) {
            enterInhibitState();
        }
    }

    @Override
    public void done(IJobChangeEvent event) {
        if (getEffectiveState() != SyncStateValue.READY) {
            if (isBuildIdle()) {
                transitionTo(SyncStateValue.READY);
                timeoutTimer.retrigger();
            }
        }
    }

    /**
     * The remaining job-lifecycle callbacks are intentionally empty.
     */
    @Override
    public void aboutToRun(IJobChangeEvent event) {
    }

    @Override
    public void awake(IJobChangeEvent event) {
    }

    @Override
    public void sleeping(IJobChangeEvent event) {
    }

    @Override
    public void running(IJobChangeEvent event) {
    }
}
