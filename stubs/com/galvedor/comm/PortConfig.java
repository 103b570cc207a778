// Stand-in for the runtime library type com.galvedor.comm.PortConfig (no registry serves it).
package com.galvedor.comm;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A port the web server listens on.
 */
public class PortConfig {
	/** The host name and port this port is reached at from outside, e.g. "example.com:8443". */
	public final String externalNameAndPort;

	public PortConfig(String externalNameAndPort) {
		this.externalNameAndPort = externalNameAndPort;
	}

	/**
	 * @return the protocol, server name and port as the request reached the server, e.g.
	 *         "http://localhost:8080"
	 */
	public String getRemoteProtocolServerNameAndPort(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}
}
