// Stand-in for the runtime library type com.galvedor.nio.IWebSocketComm (no registry serves it).
package com.galvedor.nio;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * One websocket connection of the web server.
 */
public interface IWebSocketComm {
	/** Receives what arrives on the websocket. */
	interface Listener {
		/** The websocket is open: sending works from now on. */
		void onOpen();

		void onData(ByteBuffer data);

		void onClosed();
	}

	/** The remote IP address as text. */
	String getRemoteAddr();

	InetSocketAddress getSocketAddress();

	/** Sets who receives what arrives on the websocket. */
	void setListener(Listener listener);

	/** Sends a binary message. */
	void send(ByteBuffer data);

	boolean isOpen();

	void close();
}
