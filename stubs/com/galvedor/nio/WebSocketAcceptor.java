// Stand-in for the runtime library type com.galvedor.nio.WebSocketAcceptor (no registry serves it).
package com.galvedor.nio;

import java.util.List;
import java.util.Map;

/**
 * Decides which websocket upgrade requests the web server accepts.
 */
public interface WebSocketAcceptor {
	/** The request paths (without query) the acceptor handles. */
	String[] getHandledContextPaths();

	/**
	 * @param requestURI the path with its query, e.g. "/iizi/zalteNex.ws?editor=1a2b"
	 * @param protocolIn null only to ask whether the request would be accepted; otherwise the
	 *        request headers, and the session is then made
	 * @return null to refuse, otherwise non-null
	 */
	Object isRequestURIAccepted(IWebSocketComm wsComm, String requestURI, Map<String, List<String>> protocolIn);
}
