// Stand-in for the runtime library type com.galvedor.event.RemoteEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 13: an event sent by a remote client for a property, identified by a local ID.
 */
public class RemoteEvent extends GEvent {

	private final int localID;

	public RemoteEvent(GProp<?> prop, int localID) {
		super(prop, 13);
		this.localID = localID;
		setRemoteInduced(true);
	}

	public int getLocalID() {
		return localID;
	}

}
