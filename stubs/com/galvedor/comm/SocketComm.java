// Stand-in for the runtime library type com.galvedor.comm.SocketComm (no registry serves it).
package com.galvedor.comm;

import com.galvedor.Worker;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.SocketCommProps;

import javax.net.ssl.SSLEngine;

/**
 * A client socket connection to the host and port of socket settings ("host", default this
 * machine; "port"; "timeout" in milliseconds, default 30 seconds).
 */
public class SocketComm extends SocketCommNIO {
	/**
	 * @param worker the worker of the caller; the listener is called on the connection's own thread
	 * @param sslEngine a client-mode engine for TLS, or null for plain TCP
	 */
	public SocketComm(SocketCommProps props, Worker worker, SocketCommListener listener, SSLEngine sslEngine) {
		super(props.getString("host", "localhost"), props.getInt("port", 0), props.getInt("timeout", 30000), listener, sslEngine);
	}
}
