// Stand-in for the runtime library type com.galvedor.comm.TransactionComm (no registry serves it).
package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Carries the transactions of a session over a websocket: each binary message holds one or more
 * framed transactions (SendTransaction's encoding), read with the strings the client sent before.
 */
public class TransactionComm implements IWebSocketComm.Listener {
	private final SessionTransMgr session;
	private final boolean verboseTrace;
	private final HashMap<Integer, String> readCache = new HashMap<>();
	private volatile IWebSocketComm webSocket;

	/**
	 * @param cacheCount,cacheMin,cacheMax limits of the client's string cache (count, shortest and
	 *        longest string); this side keeps every string the client sends
	 * @param verboseTrace log the size of every transaction
	 */
	public TransactionComm(SessionTransMgr session, int cacheCount, int cacheMin, int cacheMax, boolean verboseTrace) {
		this.session = session;
		this.verboseTrace = verboseTrace;
	}

	/**
	 * Connects the websocket.
	 *
	 * @param subProtocol the websocket sub-protocol, or null
	 * @return the websocket, for the web server to keep
	 */
	public Object setWebSocket(IWebSocketComm wsComm, String subProtocol) {
		this.webSocket = wsComm;
		wsComm.setListener(this);
		return wsComm;
	}

	public String getRemoteAddr() {
		IWebSocketComm ws = webSocket;
		return ws == null ? null : ws.getRemoteAddr();
	}

	public boolean isOpen() {
		IWebSocketComm ws = webSocket;
		return ws != null && ws.isOpen();
	}

	public void send(byte[] data) {
		IWebSocketComm ws = webSocket;
		if (ws == null || !ws.isOpen())
			return;
		if (verboseTrace)
			ILog.FINE(TransactionComm.class, "Send " + data.length + " bytes to " + ws.getRemoteAddr());
		ws.send(ByteBuffer.wrap(data));
	}

	public void close() {
		IWebSocketComm ws = webSocket;
		if (ws != null)
			ws.close();
	}

	@Override
	public void onOpen() {
		session.onConnectionOpened(this);
	}

	@Override
	public void onData(ByteBuffer data) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		if (verboseTrace)
			ILog.FINE(TransactionComm.class, "Received " + bytes.length + " bytes from " + getRemoteAddr());
		try {
			ReadTransaction in;
			synchronized (readCache) {
				in = ReadTransaction.from(bytes, readCache);
			}
			for (;;) {
				ReadTransaction trans = in.readTransaction();
				if (trans == null)
					break;
				session.processTransaction(trans);
			}
		} catch (RuntimeException e) {
			ILog.SEVERE(TransactionComm.class, "Failed processing inbound transaction from " + getRemoteAddr(), e);
		}
	}

	@Override
	public void onClosed() {
		session.onConnectionClosed(this);
	}
}
