// Stand-in for the runtime library type com.galvedor.jdbc.DBServerState (no registry serves it).
package com.galvedor.jdbc;

/**
 * The state of the internal database server, or of the last connection check.
 */
public enum DBServerState {
	STOPPED,
	STARTING,
	STARTED,
	STOPPING,
	START_FAILED,
	CONNECTABLE,
	CONNECTION_FAILED,
	INVALID_HOST
}
