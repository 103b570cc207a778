// Stand-in for the runtime library type com.galvedor.event.PropMoveEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Event 6 (moved away from the old container) or 7 (moved into the new container), raised on the moved
 * property.
 */
public class PropMoveEvent extends GEvent {

	private final PropCnr oldContainer;
	private final Atom oldAtom;
	private final GProp<?>[] oldContainerProps;

	/**
	 * @param movedTo false for event 6, true for event 7.
	 * @param oldContainerProps the children of the old container before the move.
	 */
	public PropMoveEvent(GProp<?> prop, boolean movedTo, PropCnr oldContainer, Atom oldAtom,
		GProp<?>[] oldContainerProps) {
		super(prop, movedTo ? 7 : 6);
		this.oldContainer = oldContainer;
		this.oldAtom = oldAtom;
		this.oldContainerProps = oldContainerProps;
	}

	/**
	 * The move-to event (7) following a move-from event: same property and old place, sharing the
	 * attachments left on the move-from event.
	 */
	public PropMoveEvent(PropMoveEvent movedFrom) {
		super(movedFrom.getSource(), 7);
		this.oldContainer = movedFrom.oldContainer;
		this.oldAtom = movedFrom.oldAtom;
		this.oldContainerProps = movedFrom.oldContainerProps;
		synchronized (movedFrom) {
			if (movedFrom.attachments == null) {
				movedFrom.attachments = new java.util.HashMap<>();
			}
			this.attachments = movedFrom.attachments;
		}
		setRemoteInduced(movedFrom.isRemoteInduced());
	}

	public PropCnr getOldContainer() {
		return oldContainer;
	}

	public Atom getOldAtom() {
		return oldAtom;
	}

	public GProp<?>[] getOldContainerProps() {
		return oldContainerProps;
	}

}
