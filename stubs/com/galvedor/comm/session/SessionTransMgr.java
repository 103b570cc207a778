// Stand-in for the runtime library type com.galvedor.comm.session.SessionTransMgr (no registry serves it).
package com.galvedor.comm.session;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.WriteCache;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One session between a transaction processor and a browser client. When the connection is lost
 * the session pauses and waits for the client to reconnect with the session's reconnection id
 * ("reconnect=&lt;id&gt;&amp;serial=&lt;n&gt;"); it is disposed if the client does not come back
 * within a minute.
 */
public class SessionTransMgr implements ITransactionCreator {
	private static final long RECONNECT_WAIT_SECONDS = 60;
	private static final ConcurrentHashMap<String, SessionTransMgr> paused = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "SessionTransMgr-reconnect-timer");
		t.setDaemon(true);
		return t;
	});
	private static final SecureRandom random = new SecureRandom();

	private final ITransactionProcessor processor;
	private final String reconnectId;
	private WriteCache writeCache = new WriteCache();
	private TransactionComm comm;
	private String remoteAddr;
	private boolean connectedOnce;
	private volatile boolean pausedState;
	private volatile boolean disposed;
	private ScheduledFuture<?> disposeTimer;

	public SessionTransMgr(ITransactionProcessor processor) {
		this.processor = processor;
		byte[] id = new byte[16];
		random.nextBytes(id);
		this.reconnectId = HexFormat.of().formatHex(id);
	}

	/**
	 * @return true if a paused session with the id waits for a client from that address
	 */
	public static boolean isReconnectionInstance(String reconnectId, String remoteAddr) {
		SessionTransMgr s = paused.get(reconnectId);
		return s != null && (s.remoteAddr == null || s.remoteAddr.equals(remoteAddr));
	}

	/**
	 * @param serialNumber the client's count of its connections (1 to 65535)
	 * @return the paused session with the id, to get the new connection, or null
	 */
	public static SessionTransMgr createReconnectionInstance(InetSocketAddress socketAddress, String reconnectId, int serialNumber) {
		String addr = socketAddress == null || socketAddress.getAddress() == null ? null : socketAddress.getAddress().getHostAddress();
		if (!isReconnectionInstance(reconnectId, addr))
			return null;
		SessionTransMgr s = paused.remove(reconnectId);
		if (s != null) {
			synchronized (s) {
				if (s.disposeTimer != null)
					s.disposeTimer.cancel(false);
				s.disposeTimer = null;
			}
		}
		return s;
	}

	/**
	 * Attaches the connection. Once its websocket is open, the processor is told onConnection the
	 * first time and onReconnected after a pause.
	 */
	public synchronized void assignTransactionComm(TransactionComm comm) {
		this.comm = comm;
		// Strings sent before are unknown to a new connection.
		writeCache = new WriteCache();
	}

	/** Called by the connection when its websocket opened. */
	public void onConnectionOpened(TransactionComm opened) {
		boolean reconnected;
		synchronized (this) {
			if (disposed || opened != comm)
				return;
			remoteAddr = opened.getRemoteAddr();
			reconnected = connectedOnce;
			connectedOnce = true;
			pausedState = false;
		}
		if (reconnected)
			processor.onReconnected(this);
		else
			processor.onConnection(this);
	}

	public boolean isConnected() {
		TransactionComm c = comm;
		return !disposed && !pausedState && c != null && c.isOpen();
	}

	public boolean isPaused() {
		return pausedState;
	}

	/** The session's ID, which is also the ID a client reconnects with. */
	public String getSessionID() {
		return reconnectId;
	}

	/** A new transaction that uses the strings already sent on this connection. */
	@Override
	public synchronized SendTransaction createTransaction() {
		return new SendTransaction(writeCache);
	}

	/** Sends the transaction (closing it) if connected; otherwise it is dropped. */
	public void sendTransaction(SendTransaction transaction) {
		TransactionComm c;
		synchronized (this) {
			c = disposed || pausedState ? null : comm;
		}
		if (c == null) {
			ILog.FINE(SessionTransMgr.class, "Transaction dropped: session is not connected");
			return;
		}
		c.send(transaction.getData());
	}

	/** Called by the connection for each transaction that arrives. */
	public void processTransaction(ReadTransaction transaction) {
		if (!disposed)
			processor.processTransaction(this, transaction);
	}

	/** Pauses the session: the connection is closed and the session waits for a reconnection. */
	public void doPause() {
		TransactionComm c;
		synchronized (this) {
			if (disposed || pausedState)
				return;
			c = comm;
			comm = null;
			enterPause();
		}
		if (c != null)
			c.close();
		processor.onPause(this);
	}

	/** Called by the connection when it closed. */
	public void onConnectionClosed(TransactionComm closed) {
		synchronized (this) {
			if (disposed || closed != comm || pausedState)
				return;
			comm = null;
			enterPause();
		}
		processor.onPause(this);
	}

	private void enterPause() {
		pausedState = true;
		paused.put(reconnectId, this);
		disposeTimer = timer.schedule(() -> {
			if (paused.remove(reconnectId, this))
				dispose(true);
		}, RECONNECT_WAIT_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Ends the session and closes its connection.
	 *
	 * @param notify true to tell the processor onDisposed
	 */
	public void dispose(boolean notify) {
		TransactionComm c;
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
			c = comm;
			comm = null;
			paused.remove(reconnectId, this);
			if (disposeTimer != null)
				disposeTimer.cancel(false);
		}
		if (c != null)
			c.close();
		if (notify)
			processor.onDisposed(this);
	}
}
