// Stand-in for the runtime library type com.galvedor.nio.SocketCommListener (no registry serves it).
package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Told what happens on a socket connection.
 */
public interface SocketCommListener {
	void onCommOpen(SocketCommNIO comm);

	void onCommState(SocketCommNIO comm);

	void onCommConnected(SocketCommNIO comm);

	void onCommData(SocketCommNIO comm, ByteBuffer data);

	void onCommTimeout(SocketCommNIO comm, boolean disconnected);

	void onCommError(SocketCommNIO comm, IOException ex);

	void onCommClosed(SocketCommNIO comm);
}
