package com.zaltenex.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Display;

/**
 * Helper class for listening to changes for a container/atom pair.
 */
public class ContainerListener implements EventListener, Runnable {

	/** The container */
	private final PropCnr container;

	/** The atom */
	private final Atom atom;

	/** Container owner */
	private final IContainerListenerOwner owner;

	//  Protected by this
	/** True if an async update has been scheduled */
	private boolean asyncPending;

	/** True if scheduled update is full (model changed) */
	private boolean pendingUpdate;

	//  Protected by this
	/** True if disposed */
	private boolean disposed;

	//  Protected by this, set when event is received
	/** Error for an occurrence of atom, or null */
	private IPropErrorItem childError;

	//  Protected by this
	/** Error tree severity of the property for container/atom */
	private int severity; 

	/**
	 * Constructs an event listener for the specified container/atom
	 * @param container the container
	 * @param atom the atom
	 * @param owner the owner for event callback
	 */
	public ContainerListener(PropCnr container, Atom atom, IContainerListenerOwner owner) {
		this.container = container;
		this.atom = atom;
		this.owner = owner;
		// Snapshot the current child error and tree severity before registering, so getSeverity is
		// meaningful even if no event ever arrives.
		childError = container.getChildPropError(atom);
		GProp prop = container.getProp(atom);
		if (prop != null) {
			severity = prop.getPropTreeErrorSeverity(false);
		}
		// Registration is last so no event can reach this listener before the fields above are
		// set; dispose removes it again.
		container.addPropListener(this);
	}

	/**
	 * Release container listener resources
	 */
	public void dispose() {
		// The flag is tested and set under the lock so that concurrent calls remove the listener
		// only once.
		synchronized(this) {
			if (disposed) {
				return;
			}
			disposed = true;
		}
		container.removePropListener(this);
	}

	/**
	 * Gets the overall severity for container/atom, computed to include child property error as well as
	 * property error tree.
	 * @return severity value
	 */
	public synchronized int getSeverity() {
		// A child error raises the result but never lowers it below the property tree severity.
		return childError != null ? Math.max(severity, childError.getSeverity()) : severity;
	}

	/**
	 * Process event from registered property container
	 * @param event the event
	 */
	@Override
	public void onEvent(GEvent event) {
		// Read without the lock, so an event racing with dispose may still schedule one more
		// update.
		if (disposed) {
			return;
		}
		switch(event.getEventID()) {
			case 2:
			case 3: {
				PropCnrEvent ev = (PropCnrEvent)event;
				if (ev.getContainer() == container && ev.getProperty().getPropAtom().equals(atom)) {
					// Events for other containers or atoms are ignored; a match is treated as a
					// model change and forces a full update.
					scheduleUpdate(true);
				}
				break;
			}
			case 0: {
				switch (((PropAttrEvent)event).getAttribute()) {
					case 1:
					case 7:
					case 8:
					case 9:
					case 10: {
						scheduleUpdate(true);
						break;
					}
					case 6: {
						boolean fire = false;
						synchronized(this) {
							GProp prop = event.getSource();
							if (prop.getParent() == container && prop.getPropAtom().equals(atom)) {
								fire = true;
							}
							// The error is fetched again on every event of this attribute and
							// compared by equals, so a change from null to an error or back also
							// fires.
							IPropErrorItem childError = container.getChildPropError(atom);
							if (childError != null ? !childError.equals(this.childError) : this.childError != null) {
								this.childError = childError;
								fire = true;
							}
						}
						if (fire) {
							// Severity or error changes only need a label refresh, not a full
							// model update.
							scheduleUpdate(false);
						}
						break;
					}
				}
				break;
			}
			case 1: {
				GProp prop = event.getSource();
				if (prop.getParent() == container && prop.getPropAtom().equals(atom)) {
					scheduleUpdate(false);
				}
				break;
			}
		}
	}

	/**
	 * Called to issue update for the owner, immediately when in the UI thread, otherwise asynchronously.
	 * @param modelChanged true if model changed
	 */
	private void scheduleUpdate(boolean modelChanged) {

		// Refresh label severity regardless
		GProp prop = container.getProp(atom);
		synchronized(this) {
			// An absent property resets severity to 0 rather than keeping the old value.
			severity = prop != null ? prop.getPropTreeErrorSeverity(false) : 0;
		}

		// Refresh label immediately if within UI thread
		Display display = Display.getDefault();
		if (display.getThread() == Thread.currentThread()) {
			final boolean full;
			synchronized (this) {
				// A full update still pending from another thread is merged in and cleared here,
				// so it is not lost when the UI thread updates directly.
				full = modelChanged | pendingUpdate;
				pendingUpdate = false;
			}
			owner.onContainerUpdated(full);
			return;
		}

		// Otherwise issue asynch update
		synchronized (this) {
			// Requests are coalesced: any full request makes the pending update full, and only one
			// asyncExec is queued until run clears asyncPending.
			pendingUpdate |= modelChanged;
			if (!asyncPending) {
				asyncPending = true;
				display.asyncExec(this);
			}
		}
	}

	/**
	 * Runs the pending update within the UI thread, scheduled by the asynchronous executor
	 */
	@Override
	public void run() {
		if (disposed) {
			return;
		}
		final boolean full;
		synchronized (this) {
			// Cleared before calling the owner, so a request arriving during the callback queues a
			// fresh run instead of being dropped.
			asyncPending = false;
			full = pendingUpdate;
			pendingUpdate = false;
		}
		owner.onContainerUpdated(full);
	}
}
