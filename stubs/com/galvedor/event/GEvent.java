// Stand-in for the runtime library type com.galvedor.event.GEvent (no registry serves it).
package com.galvedor.event;

import java.util.HashMap;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A property event. The event ID tells what happened: 0 attribute changed, 1 value changed, 2 property
 * added, 3 property removed, 4 name changed, 5 disposed, 6 moved away from a container, 7 moved into a
 * container, 8 children reordered, 9 verified, 12 caches cleared, 13 remote (client) event, 14
 * references resolved, 15 project renamed, 16 query, 17 designer refresh, 18 asset changed, 20 Java class
 * changed, 21 Java method changed. An event is also the post-processing context of its own handling.
 */
public abstract class GEvent implements IPostEventProcessing {

	/**
	 * The step of delivery: to the property itself, sinking down to its children, or bubbling up to
	 * its parents.
	 */
	public enum Operation {
		SELF, SINK, BUBBLE
	}

	static final int ID_CLEAR_CACHE = 12;

	private final GProp<?> source;
	private final int eventID;
	private GProp<?> sender;
	private boolean remoteInduced;
	/** Values listeners leave on the event for later listeners; shared by related events. */
	HashMap<String, Object> attachments;

	protected GEvent(GProp<?> source, int eventID) {
		this.source = source;
		this.eventID = eventID;
		this.sender = source;
	}

	/**
	 * @return the property the event was raised on.
	 */
	public GProp<?> getSource() {
		return source;
	}

	public int getEventID() {
		return eventID;
	}

	/**
	 * @return the property the event is about: the source, or for container events the added or
	 *         removed property.
	 */
	public GProp<?> getEventTarget() {
		return source;
	}

	/**
	 * @return the property now handing the event to its listeners.
	 */
	public GProp<?> getSender() {
		return sender;
	}

	public void setSender(GProp<?> sender) {
		this.sender = sender;
	}

	/**
	 * @return true if the change came from a remote client and is not to be sent back to it.
	 */
	public boolean isRemoteInduced() {
		return remoteInduced;
	}

	public void setRemoteInduced(boolean remoteInduced) {
		this.remoteInduced = remoteInduced;
	}

	/**
	 * @return true if the event is the change, addition or removal of the property named atom
	 *         directly in owner.
	 */
	public boolean isPropertyChange(GProp<?> owner, Atom atom) {
		GProp<?> target = getEventTarget();
		if (target == null || !atom.equals(target.getPropAtom())) {
			return false;
		}
		switch (eventID) {
			case 1:
				return (Object) target.getParent() == owner;
			case 2:
			case 3:
				return this instanceof PropCnrEvent e && (Object) e.getContainer() == owner;
			default:
				return false;
		}
	}

	/**
	 * Leaves a value on the event for listeners called later.
	 */
	public synchronized void putAttachment(String key, Object value) {
		if (attachments == null) {
			attachments = new HashMap<>();
		}
		attachments.put(key, value);
	}

	/**
	 * @return a value left on the event, or null.
	 */
	public synchronized Object getAttachment(String key) {
		return attachments != null ? attachments.get(key) : null;
	}

	/**
	 * @return true for a change that calls for a new verification (attribute, value, added, removed,
	 *         renamed, moved, reordered); not for the event the verification itself sends (9), which
	 *         listeners that verify again on a verify event would otherwise answer forever.
	 */
	public boolean isVerifyEvent() {
		return eventID >= 0 && eventID <= 8 && eventID != 5;
	}

	public boolean isClearCacheEvent() {
		return eventID == ID_CLEAR_CACHE;
	}

	/**
	 * Where the event goes at one step of delivery; by default the property itself.
	 */
	protected EventListener getAlternateDestination(GProp<?> currProp, Operation op, int eventType) {
		return (EventListener) currProp;
	}

	/**
	 * @return where the event goes at one step of delivery, or null if the property does not process
	 *         it.
	 */
	public EventListener getDestination(GProp<?> currProp, Operation op) {
		return isEventProcessed(currProp, op, eventID) ? getAlternateDestination(currProp, op, eventID) : null;
	}

	/**
	 * Whether the property processes the event at one step of delivery; by default always.
	 */
	public boolean isEventProcessed(GProp<?> currProp, Operation op, int eventType) {
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + eventID + ", source=" + source + "]";
	}

}
