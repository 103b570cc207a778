// Stand-in for the runtime library type com.galvedor.event.SinkEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.IPropProgressMonitor;
import com.galvedor.prop.GProp;

/**
 * An event that sinks from a property down to its children.
 */
public class SinkEvent extends GEvent {

	private final IPropProgressMonitor monitor;

	public SinkEvent(GProp<?> prop, int eventID, IPropProgressMonitor monitor) {
		super(prop, eventID);
		this.monitor = monitor;
	}

	/**
	 * @return the progress monitor of the delivery, or null.
	 */
	public IPropProgressMonitor getMonitor() {
		return monitor;
	}

}
