// Stand-in for the runtime library type com.galvedor.server.monitor.VirtualizedMonitorPropCnr (no registry serves it).
package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The property container mirroring a server monitor.
 */
public class VirtualizedMonitorPropCnr extends PropCnr {
	private IVirtualizedMonitor definition;

	public VirtualizedMonitorPropCnr() {
		super();
	}

	public VirtualizedMonitorPropCnr(Atom name, IVirtualizedMonitor definition) {
		super(name);
		this.definition = definition;
	}

	@Override
	public VirtualizedMonitorPropCnr clone() {
		try {
			return (VirtualizedMonitorPropCnr)super.clone();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
