// Stand-in for the runtime library type com.galvedor.server.monitor.IVirtualizedMonitor (no registry serves it).
package com.galvedor.server.monitor;

/**
 * A server monitor whose state is mirrored into a property container.
 */
public interface IVirtualizedMonitor {
}
