// Stand-in for the runtime library type com.galvedor.nio.SocketCommNIO (no registry serves it).
package com.galvedor.nio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * A client socket connection, optionally over TLS with an SSLEngine, run on its own thread: open
 * connects (and shakes hands), then reads until closed, telling the listener each step. Waiters on
 * the object are notified when it closes.
 */
public class SocketCommNIO {
	private final String host;
	private final int port;
	private final int timeoutMillis;
	private final SocketCommListener listener;
	private final SSLEngine sslEngine;
	private Socket socket;
	private volatile boolean closed;

	/**
	 * @param timeoutMillis connect and read timeout
	 * @param sslEngine a client-mode engine for TLS, or null for plain TCP
	 */
	protected SocketCommNIO(String host, int port, int timeoutMillis, SocketCommListener listener, SSLEngine sslEngine) {
		this.host = host;
		this.port = port;
		this.timeoutMillis = timeoutMillis;
		this.listener = listener;
		this.sslEngine = sslEngine;
	}

	/** Starts connecting on a new thread. */
	public void open() throws IOException {
		if (closed)
			throw new IOException("The connection is closed");
		Thread t = new Thread(this::run, "SocketComm " + host + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	/** The TLS engine of the connection, or null for plain TCP. */
	public SSLEngine getSSLCommLayer() {
		return sslEngine;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Closes the connection.
	 *
	 * @param notify true to tell the listener onCommClosed
	 */
	public void close(boolean notify) {
		Socket s;
		synchronized (this) {
			if (closed)
				return;
			closed = true;
			s = socket;
			notifyAll();
		}
		if (sslEngine != null)
			sslEngine.closeOutbound();
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		if (notify)
			listener.onCommClosed(this);
	}

	private void run() {
		try (Socket s = new Socket()) {
			synchronized (this) {
				if (closed)
					return;
				socket = s;
			}
			s.connect(new InetSocketAddress(host, port), timeoutMillis);
			s.setSoTimeout(timeoutMillis);
			listener.onCommOpen(this);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (sslEngine == null) {
				listener.onCommConnected(this);
				byte[] buf = new byte[16384];
				int n;
				while (!closed && (n = in.read(buf)) >= 0)
					listener.onCommData(this, ByteBuffer.wrap(buf, 0, n).asReadOnlyBuffer());
			} else {
				runTLS(in, out);
			}
			close(true);
		} catch (SocketTimeoutException e) {
			if (!closed) {
				listener.onCommTimeout(this, true);
				close(false);
			}
		} catch (IOException e) {
			if (!closed) {
				listener.onCommError(this, e);
				close(false);
			}
		}
	}

	private void runTLS(InputStream in, OutputStream out) throws IOException {
		SSLEngine e = sslEngine;
		int packetSize = e.getSession().getPacketBufferSize();
		ByteBuffer netIn = ByteBuffer.allocate(packetSize);
		ByteBuffer netOut = ByteBuffer.allocate(packetSize);
		ByteBuffer appIn = ByteBuffer.allocate(e.getSession().getApplicationBufferSize());
		ByteBuffer empty = ByteBuffer.allocate(0);
		byte[] buf = new byte[packetSize];
		e.beginHandshake();
		boolean handshaking = true;
		while (!closed) {
			SSLEngineResult.HandshakeStatus hs = e.getHandshakeStatus();
			if (handshaking && (hs == SSLEngineResult.HandshakeStatus.FINISHED || hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)) {
				handshaking = false;
				listener.onCommConnected(this);
				continue;
			}
			if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				Runnable task;
				while ((task = e.getDelegatedTask()) != null)
					task.run();
			} else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
				netOut.clear();
				SSLEngineResult r = e.wrap(empty, netOut);
				netOut.flip();
				out.write(netOut.array(), 0, netOut.limit());
				out.flush();
				if (r.getStatus() == SSLEngineResult.Status.CLOSED)
					return;
			} else {
				// NEED_UNWRAP (or application data after the handshake)
				netIn.flip();
				SSLEngineResult r = e.unwrap(netIn, appIn);
				netIn.compact();
				if (r.getStatus() == SSLEngineResult.Status.CLOSED)
					return;
				if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() * 2);
					appIn.flip();
					bigger.put(appIn);
					appIn = bigger;
				} else if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || r.bytesConsumed() == 0) {
					if (netIn.remaining() == 0) {
						ByteBuffer bigger = ByteBuffer.allocate(netIn.capacity() * 2);
						netIn.flip();
						bigger.put(netIn);
						netIn = bigger;
					}
					int n = in.read(buf, 0, Math.min(buf.length, netIn.remaining()));
					if (n < 0) {
						if (handshaking)
							throw new EOFException("Connection closed by the peer during the TLS handshake");
						return;
					}
					netIn.put(buf, 0, n);
				}
				if (appIn.position() > 0) {
					appIn.flip();
					ByteBuffer data = ByteBuffer.allocate(appIn.remaining());
					data.put(appIn).flip();
					appIn.clear();
					listener.onCommData(this, data);
				}
			}
		}
	}
}
