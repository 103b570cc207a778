// Stand-in for the runtime library type com.galvedor.jdbc.DerbyImpl (no registry serves it).
package com.galvedor.jdbc;

import org.apache.derby.drda.NetworkServerControl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The internal database: Apache Derby's network server (org.apache.derby.drda.NetworkServerControl)
 * run in this JVM on this machine's loopback address, with its databases in a chosen directory
 * (derby.system.home). State changes are told to the listeners on the thread that makes them.
 */
public class DerbyImpl {
	private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
	private static volatile DBServerState state = DBServerState.STOPPED;
	private static volatile int serverPort = NetworkServerControl.DEFAULT_PORTNUMBER;
	private static NetworkServerControl server;
	private static final long START_TIMEOUT_MS = 20000;

	public static void addServerStateListener(Runnable listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeServerStateListener(Runnable listener) {
		listeners.remove(listener);
	}

	public static DBServerState getServerState() {
		return state;
	}

	/** The port of the server started last, or checked last. */
	public static int getServerPort() {
		return serverPort;
	}

	private static void setState(DBServerState newState) {
		state = newState;
		for (Runnable r : listeners) {
			try {
				r.run();
			} catch (RuntimeException e) {
				System.err.println("DerbyImpl: server state listener failed: " + e);
			}
		}
	}

	/**
	 * Starts the network server on the loopback address and the port, and waits until it answers.
	 *
	 * @param jdbcDriversDir the JDBC drivers directory; Derby's server comes with this plug-in, so
	 *        nothing is loaded from it
	 * @param databaseDir the directory of the databases (derby.system.home), created if missing
	 * @return STARTED, or START_FAILED when the server did not answer in time
	 */
	public static synchronized DBServerState startServer(File jdbcDriversDir, File databaseDir, int port) throws Exception {
		if (server != null && (state == DBServerState.STARTED || state == DBServerState.STARTING))
			return state;
		if (!databaseDir.isDirectory() && !databaseDir.mkdirs())
			throw new IOException("Cannot create database directory " + databaseDir);
		serverPort = port;
		setState(DBServerState.STARTING);
		try {
			System.setProperty("derby.system.home", databaseDir.getCanonicalPath());
			NetworkServerControl control = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
			control.start(new PrintWriter(System.out, true));
			server = control;
			long end = System.currentTimeMillis() + START_TIMEOUT_MS;
			for (;;) {
				try {
					control.ping();
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end) {
						setState(DBServerState.START_FAILED);
						return state;
					}
					Thread.sleep(200);
				}
			}
			setState(DBServerState.STARTED);
		} catch (Exception e) {
			setState(DBServerState.START_FAILED);
			throw e;
		}
		return state;
	}

	/**
	 * Stops the server started here, or else the server that answers on the loopback address and
	 * the last port, and shuts down the Derby engine of this JVM.
	 *
	 * @param jdbcDriversDir the JDBC drivers directory (not needed, see startServer)
	 * @return STOPPED
	 */
	public static synchronized DBServerState stopServer(File jdbcDriversDir) throws Exception {
		DBServerState before = state;
		setState(DBServerState.STOPPING);
		try {
			NetworkServerControl control = server != null ? server
					: new NetworkServerControl(InetAddress.getLoopbackAddress(), serverPort);
			control.shutdown();
			server = null;
			try {
				DriverManager.getConnection("jdbc:derby:;shutdown=true").close();
			} catch (SQLException e) {
				// XJ015 is the normal answer to an engine shutdown; no engine booted is fine too.
			}
		} catch (Exception e) {
			setState(before);
			throw e;
		}
		setState(DBServerState.STOPPED);
		return state;
	}

	/**
	 * Checks whether a server accepts connections at the host and port.
	 *
	 * @param timeout connect timeout in milliseconds
	 * @param error if not null, receives why the connection failed
	 * @return CONNECTABLE, CONNECTION_FAILED or INVALID_HOST
	 */
	public static DBServerState isSocketConnectable(String host, int port, int timeout, StringBuilder error) {
		serverPort = port;
		DBServerState result;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
			result = DBServerState.CONNECTABLE;
		} catch (UnknownHostException e) {
			result = DBServerState.INVALID_HOST;
			if (error != null)
				error.append("Unknown host: ").append(host);
		} catch (IOException e) {
			result = DBServerState.CONNECTION_FAILED;
			if (error != null)
				error.append(e.getMessage());
		}
		setState(result);
		return result;
	}
}
