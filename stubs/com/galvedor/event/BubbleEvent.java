// Stand-in for the runtime library type com.galvedor.event.BubbleEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.PropCnr;

/**
 * An event that bubbles from a container up to its parents.
 */
public class BubbleEvent extends GEvent {

	public BubbleEvent(PropCnr container, int eventID, boolean remoteInduced) {
		super(container, eventID);
		setRemoteInduced(remoteInduced);
	}

}
