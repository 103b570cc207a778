// Stand-in for the runtime library type com.galvedor.comm.WebSocketServerComm (no registry serves it).
package com.galvedor.comm;

/**
 * A websocket server of the communication layer.
 */
public interface WebSocketServerComm {
	void close();
}
