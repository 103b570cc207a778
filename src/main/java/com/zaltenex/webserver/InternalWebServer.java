package com.zaltenex.webserver;

import com.galvedor.ILog;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.js.JSFiles;
import com.galvedor.nio.WebSocketAcceptor;

import java.io.File;
import java.net.MalformedURLException;

/**
 * The plug-in's internal web server: the runtime library's Jetty server on the port of the
 * {@link Preference} settings (HTTP, default 2800, and HTTPS when a key store is set), serving the
 * browser-side files, the pages of the external browser, the files of the file provider and the
 * websocket endpoints of the acceptor.
 */
public class InternalWebServer {

	/**
	 * Created eagerly, so every caller shares one server.
	 */
	private static final InternalWebServer instance = new InternalWebServer();

	private IntegratedWebServer server;

	private InternalWebServer() {
	}

	public static InternalWebServer getInstance() {
		return instance;
	}

	/**
	 * Starts the web server.
	 *
	 * @param workDirectory the directory for the files the server builds
	 * @param pages the pages and targets served to external browsers
	 * @param fileProvider the files of further contexts
	 * @param acceptor the websocket endpoints
	 * @return non-zero when the server started, 0 when it failed
	 */
	public synchronized int startWebServer(File workDirectory, IExternalBrowserPages pages, IWSFileProviderServer fileProvider,
			WebSocketAcceptor acceptor) {
		// A start while a server runs keeps that server and reports success, ignoring this call's
		// arguments.
		if (server != null) {
			return 1;
		}
		Preference preference = Preference.getInstance();
		// An unset or empty key store path means no HTTPS: the secure port is then passed as 0
		// even when one is set.
		File keyStore = preference.keyStore != null && !preference.keyStore.isEmpty() ? new File(preference.keyStore) : null;
		IntegratedWebServer newServer = new IntegratedWebServer(getRootDirectory(), workDirectory, pages, fileProvider, acceptor);
		try {
			int status = newServer.start(preference.bindAddress, preference.port,
				keyStore != null ? preference.securePort : 0, keyStore, preference.password);
			// Only a started server is kept; on status 0 the field stays null, so a later call
			// tries again.
			if (status != 0) {
				server = newServer;
				ILog.INFO(InternalWebServer.class, "Internal web server started on port " + getWebServerPort()
					+ (getSecureWebServerPort() > 0 ? ", secure port " + getSecureWebServerPort() : ""));
			}
			return status;
		} catch (Exception e) {
			ILog.SEVERE(InternalWebServer.class, "Failed starting the internal web server on port " + preference.port, e);
			// Stops the half-started server without waiting.
			newServer.stop(0);
			return 0;
		}
	}

	/**
	 * Stops the web server.
	 *
	 * @return true when it stopped within the time
	 */
	public synchronized boolean stopWebServer(long timeoutMillis) {
		// The field is cleared before stopping, so the getters report no server during a slow
		// stop. A stop with nothing running counts as success.
		IntegratedWebServer stopping = server;
		server = null;
		return stopping == null || stopping.stop(timeoutMillis);
	}

	/** The running server, or null. */
	public IntegratedWebServer getServer() {
		return server;
	}

	/** The HTTP port the server listens on; 0 when it is not running. */
	public int getWebServerPort() {
		// Reads the field once, because the getters are not synchronized and a concurrent stop may
		// null it between the check and the call.
		IntegratedWebServer running = server;
		return running != null ? running.getPort() : 0;
	}

	/** The HTTPS port the server listens on; 0 when none. */
	public int getSecureWebServerPort() {
		IntegratedWebServer running = server;
		return running != null ? running.getSecurePort() : 0;
	}

	/** The directory of the served browser-side files. */
	public File getRootDirectory() {
		return JSFiles.getRoot(null);
	}

	/** The directory of a library id, or the file of a built path; null when the server has none. */
	public File getWebServerMapping(String path) {
		IntegratedWebServer running = server;
		return running != null ? running.getMapping(path) : null;
	}

	/** The address of the file relative to the root directory on the internal web server. */
	public String getHTTPFileUrl(String path) {
		return "http://localhost:" + getWebServerPort() + "/" + path;
	}

	/**
	 * The address of the file relative to the root directory: on the internal web server while it
	 * runs, otherwise the file's own address.
	 */
	public String getFileUrl(String path) {
		// Port 0 means no server runs, so the file: address of the same path under the root
		// directory is returned instead.
		if (getWebServerPort() > 0) {
			return getHTTPFileUrl(path);
		}
		try {
			return new File(getRootDirectory(), path).toURI().toURL().toExternalForm();
		} catch (MalformedURLException e) {
			// Falls back to the URI form when no URL can be built from it.
			return new File(getRootDirectory(), path).toURI().toString();
		}
	}
}
