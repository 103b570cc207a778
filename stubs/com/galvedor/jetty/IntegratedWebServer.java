// Stand-in for the runtime library type com.galvedor.jetty.IntegratedWebServer (no registry serves it).
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * The integrated web server: Jetty 12 serving, on an HTTP port and optionally an HTTPS port,
 * <ul>
 * <li>the targets of the application's {@link IExternalBrowserPages} (print),</li>
 * <li>files from the file provider, built files ("-build-" paths) from the work directory, files
 * from the root directory, and from the application's getFileOrResource("module", "path"),</li>
 * <li>websockets on the paths of the {@link WebSocketAcceptor}.</li>
 * </ul>
 */
public class IntegratedWebServer {
	private final File rootDirectory;
	private final File workDirectory;
	private final IExternalBrowserPages pages;
	private final IWSFileProviderServer fileProvider;
	private final WebSocketAcceptor webSocketAcceptor;

	private Server server;
	private ServerConnector httpConnector;
	private ServerConnector httpsConnector;
	private String bindHost;

	/**
	 * @param rootDirectory the directory files are served from
	 * @param workDirectory the directory of built files (paths containing "-build-")
	 * @param pages the application's pages, or null
	 * @param fileProvider extra files, or null
	 * @param webSocketAcceptor accepts websockets, or null for none
	 */
	public IntegratedWebServer(File rootDirectory, File workDirectory, IExternalBrowserPages pages, IWSFileProviderServer fileProvider,
			WebSocketAcceptor webSocketAcceptor) {
		this.rootDirectory = rootDirectory;
		this.workDirectory = workDirectory;
		this.pages = pages;
		this.fileProvider = fileProvider;
		this.webSocketAcceptor = webSocketAcceptor;
	}

	/**
	 * @param path a path containing "-build-", e.g. "zalteNexDesignViewer-build-local.js"
	 * @return the built file in the work directory, or null for other paths (no library
	 *         directories are mapped on this server)
	 */
	public File getMapping(String path) {
		if (path == null || !path.contains("-build-") || workDirectory == null)
			return null;
		return inside(workDirectory, strip(path));
	}

	/** The HTTP port listened on, 0 when not listening. */
	public int getPort() {
		return httpConnector != null ? Math.max(0, httpConnector.getLocalPort()) : 0;
	}

	/** The HTTPS port listened on, 0 when not listening. */
	public int getSecurePort() {
		return httpsConnector != null ? Math.max(0, httpsConnector.getLocalPort()) : 0;
	}

	/** The server's URL on this machine, e.g. "http://localhost:2800"; null when not listening. */
	public String getExternalServerURL() {
		if (getPort() == 0)
			return null;
		String host = bindHost == null || bindHost.isEmpty() || bindHost.equals("0.0.0.0") ? "localhost" : bindHost;
		return "http://" + host + ":" + getPort();
	}

	/**
	 * Starts listening.
	 *
	 * @param bindHost the address to listen on, null or empty for all of this machine's addresses
	 * @param port the HTTP port, 0 for any free port
	 * @param securePort the HTTPS port, used when above 0 and a key store is given
	 * @param pkcs12KeyStore the server identity for HTTPS, or null
	 * @param keyStorePassword the password of the key store and its key
	 * @return the HTTP port listened on (non-zero)
	 */
	public synchronized int start(String bindHost, int port, int securePort, File pkcs12KeyStore, String keyStorePassword) throws Exception {
		if (server != null)
			return getPort();
		String bindAddress = bindHost == null || bindHost.isEmpty() ? null : bindHost;
		this.bindHost = bindAddress;
		Server s = new Server();
		HttpConfiguration httpConfig = new HttpConfiguration();
		httpConfig.setSendServerVersion(false);
		ServerConnector http = new ServerConnector(s, new HttpConnectionFactory(httpConfig));
		http.setHost(bindAddress);
		http.setPort(port);
		s.addConnector(http);
		ServerConnector https = null;
		if (securePort > 0 && pkcs12KeyStore != null) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			char[] pwd = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();
			try (InputStream in = Files.newInputStream(pkcs12KeyStore.toPath())) {
				keyStore.load(in, pwd);
			}
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStore(keyStore);
			ssl.setKeyStorePassword(new String(pwd));
			HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
			SecureRequestCustomizer src = new SecureRequestCustomizer();
			src.setSniHostCheck(false);
			httpsConfig.addCustomizer(src);
			https = new ServerConnector(s, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfig));
			https.setHost(bindAddress);
			https.setPort(securePort);
			s.addConnector(https);
		}

		ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new PagesServlet()), "/*");
		if (webSocketAcceptor != null) {
			WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(s, container -> {
				for (String path : webSocketAcceptor.getHandledContextPaths()) {
					container.addMapping(path, (req, resp, cb) -> {
						String uri = req.getHttpURI().getPathQuery();
						Map<String, List<String>> headers = new HashMap<>();
						for (HttpField f : req.getHeaders())
							headers.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f.getValue());
						JettyWebSocketComm comm = new JettyWebSocketComm(req.getConnectionMetaData().getRemoteSocketAddress());
						Object accepted = webSocketAcceptor.isRequestURIAccepted(comm, uri, headers);
						if (accepted == null) {
							Response.writeError(req, resp, cb, 404, "Websocket request not accepted");
							return null;
						}
						return comm;
					});
				}
			});
			ws.setHandler(context);
			s.setHandler(ws);
		} else {
			s.setHandler(context);
		}
		s.setStopTimeout(5000);
		try {
			s.start();
		} catch (Exception e) {
			// e.g. the port is in use: release what did start
			try {
				s.stop();
			} catch (Exception e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
		server = s;
		httpConnector = http;
		httpsConnector = https;
		ILog.INFO(IntegratedWebServer.class, "Web server started on HTTP port " + getPort()
				+ (https != null ? " and HTTPS port " + getSecurePort() : "") + ", root " + rootDirectory);
		return getPort();
	}

	/**
	 * @return true if the server stopped within the time
	 */
	public synchronized boolean stop(long timeoutMillis) {
		Server s = server;
		if (s == null)
			return true;
		s.setStopTimeout(timeoutMillis);
		try {
			s.stop();
			s.join();
			server = null;
			httpConnector = httpsConnector = null;
			return true;
		} catch (Exception e) {
			ILog.WARNING(IntegratedWebServer.class, "Web server stop failed", e);
			return false;
		}
	}

	private static String strip(String path) {
		String p = path;
		while (p.startsWith("/"))
			p = p.substring(1);
		return p;
	}

	/** The file at the relative path in the directory, or null if the path leaves it. */
	private static File inside(File dir, String relative) {
		try {
			java.nio.file.Path base = dir.toPath().toAbsolutePath().normalize();
			java.nio.file.Path file = base.resolve(relative).normalize();
			return file.startsWith(base) ? file.toFile() : null;
		} catch (java.nio.file.InvalidPathException e) {
			return null;
		}
	}

	private File resolveFile(String target) {
		File f = fileProvider != null ? fileProvider.getFile(target) : null;
		if (f == null)
			f = getMapping(target);
		if (f == null && rootDirectory != null) {
			f = inside(rootDirectory, strip(target));
			if (f != null && f.isDirectory())
				f = new File(f, "index.html");
			if (f != null && !f.isFile())
				f = null;
		}
		if (f == null && pages != null) {
			String p = strip(target);
			int slash = p.indexOf('/');
			if (slash > 0) {
				Object o = pages.getFileOrResource(p.substring(0, slash), p.substring(slash + 1));
				if (o instanceof File)
					f = (File)o;
			}
		}
		if (WSHelper.DEBUG)
			ILog.INFO(IntegratedWebServer.class, "Request " + target + " --> " + f);
		return f != null && f.isFile() ? f : null;
	}

	private class PagesServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String target = request.getRequestURI();
			try {
				target = java.net.URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				response.sendError(400, "Bad path");
				return;
			}
			PortConfig pc = new PortConfig(externalNameAndPort(request.isSecure()));
			String first = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
			if (pages != null && pages.isTargetValid(pc, target)) {
				if (pages.doAuthenticate(pc, target)) {
					response.sendError(401, "Authentication is required");
					return;
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html;charset=utf-8");
				try {
					pages.print(pc, response.getWriter(), first, target, request, response);
				} catch (FileNotFoundException e) {
					if (!response.isCommitted())
						response.sendError(404, e.getMessage());
				}
				return;
			}
			if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
				response.sendError(405);
				return;
			}
			File f = resolveFile(target);
			// The root shows what the server serves: the application's index page, else the files
			// of a directory that has no index.html.
			if (f == null && pages != null && "/".equals(target)) {
				response.sendRedirect("/apps");
				return;
			}
			File dir = f == null && rootDirectory != null ? inside(rootDirectory, strip(target)) : null;
			String[] names = dir != null ? dir.list() : null;
			if (names != null) {
				java.util.Arrays.sort(names);
				response.setContentType("text/html;charset=utf-8");
				java.io.PrintWriter w = response.getWriter();
				w.println("<html><body><h1>" + dir.getName() + "</h1><ul>");
				for (String name : names)
					w.println("<li><a href=\"" + (target.endsWith("/") ? target : target + "/") + name + "\">" + name + "</a></li>");
				w.println("</ul></body></html>");
				return;
			}
			if (f == null) {
				response.sendError(404, "Not found: " + target);
				return;
			}
			long lm = f.lastModified() / 1000 * 1000;
			long ims = request.getDateHeader("If-Modified-Since");
			if (ims >= 0 && lm <= ims) {
				response.setStatus(304);
				return;
			}
			String type = request.getServletContext().getMimeType(f.getName());
			response.setContentType(type != null ? type : "application/octet-stream");
			response.setDateHeader("Last-Modified", lm);
			response.setContentLengthLong(f.length());
			if ("HEAD".equals(request.getMethod()))
				return;
			try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = response.getOutputStream()) {
				in.transferTo(out);
			}
		}
	}

	/** The host and port of the HTTP or HTTPS port as reached from this machine, e.g. "localhost:2800". */
	private String externalNameAndPort(boolean secure) {
		String host = bindHost == null || bindHost.equals("0.0.0.0") ? "localhost" : bindHost;
		return host + ":" + (secure ? getSecurePort() : getPort());
	}

	/**
	 * A websocket as the application sees it (public: Jetty calls its listener methods).
	 */
	public static final class JettyWebSocketComm implements IWebSocketComm, Session.Listener.AutoDemanding {
		private final InetSocketAddress remote;
		private volatile Session session;
		private volatile Listener listener;

		JettyWebSocketComm(SocketAddress remote) {
			this.remote = remote instanceof InetSocketAddress ? (InetSocketAddress)remote : null;
		}

		@Override
		public String getRemoteAddr() {
			return remote == null || remote.getAddress() == null ? null : remote.getAddress().getHostAddress();
		}

		@Override
		public InetSocketAddress getSocketAddress() {
			return remote;
		}

		@Override
		public void setListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		public void send(ByteBuffer data) {
			Session s = session;
			if (s != null && s.isOpen())
				s.sendBinary(data, Callback.NOOP);
		}

		@Override
		public boolean isOpen() {
			Session s = session;
			return s != null && s.isOpen();
		}

		@Override
		public void close() {
			Session s = session;
			if (s != null)
				s.close();
		}

		@Override
		public void onWebSocketOpen(Session s) {
			session = s;
			Listener l = listener;
			if (l != null)
				l.onOpen();
		}

		@Override
		public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
			ByteBuffer copy = ByteBuffer.allocate(payload.remaining());
			copy.put(payload).flip();
			callback.succeed();
			Listener l = listener;
			if (l != null)
				l.onData(copy);
		}

		@Override
		public void onWebSocketText(String message) {
			Listener l = listener;
			if (l != null)
				l.onData(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason, Callback callback) {
			callback.succeed();
			Listener l = listener;
			if (l != null)
				l.onClosed();
		}

		@Override
		public void onWebSocketError(Throwable cause) {
			ILog.FINE(IntegratedWebServer.class, "Websocket error from " + getRemoteAddr(), cause);
		}
	}
}
