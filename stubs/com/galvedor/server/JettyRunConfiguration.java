// Stand-in for the runtime library type com.galvedor.server.JettyRunConfiguration (no registry serves it).
package com.galvedor.server;

import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PLAIN STAND-IN for the development server (iiziServer run from the designer): the iiziServer
 * application runtime is not part of this installation. It reads the server configuration file,
 * serves the files of the working directory (the launched project) over HTTP with Jetty on the
 * configured port (the first HTTP port of the configuration; "--port" when given, 8080 when the
 * configuration has none), and says what it loaded.
 * <p>
 * Arguments: [--port N] [--bind ADDRESS] SERVER_CONFIGURATION_FILE ENVIRONMENT_NAME
 */
public class JettyRunConfiguration {
	public static void main(String[] args) throws Exception {
		String bind = null;
		int port = -1;
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
			switch (args[i]) {
			case "--port":
				port = Integer.parseInt(args[i + 1]);
				break;
			case "--bind":
				bind = args[i + 1];
				break;
			default:
				System.err.println("Unknown option " + args[i]);
				System.exit(2);
			}
		}
		String config = i < args.length ? args[i] : null;
		String env = i + 1 < args.length ? args[i + 1] : "default";
		File root = new File(".").getCanonicalFile();
		System.out.println("zalteNex development server (stand-in: the iiziServer application runtime is not part of this installation)");
		File configFile = config == null ? null : new File(config);
		System.out.println("Server configuration: " + (configFile == null ? "(none)"
				: configFile.getPath() + (configFile.isFile() ? " (" + configFile.length() + " bytes)" : " (file not found)"))
				+ ", environment \"" + env + "\"");
		if (configFile != null && configFile.isFile()) {
			try {
				PropFactory factory = new PropFactory(1, JettyRunConfiguration.class.getClassLoader());
				factory.loadPropDefinitions();
				PropCnr settings = factory.loadPropTree(factory.createPropertyManager(1, null), configFile, false);
				ServerSettings ss = settings instanceof ServerSettings s0 ? s0 : settings.getProp(Atom.SETTINGS, ServerSettings.class);
				if (ss != null) {
					ServerConfigEnvProps e = ss.getServerConfigEnvironment(env);
					System.out.println("Loaded server settings; environment \"" + env + "\" " + (e != null ? "found" : "not found")
							+ "; environments: " + names(ss.getServerConfigEnvironments()));
					for (WebServerPortConfig pc : ss.getProps(WebServerPortConfig.class)) {
						System.out.println("Configured port: " + pc.getPortDescription());
						if (port < 0 && pc.getProtocol() == 0) {
							port = pc.getPort();
							if (bind == null)
								bind = pc.getBindAddress();
						}
					}
				}
			} catch (Throwable t) {
				System.out.println("Failed reading the server configuration: " + t);
				// The designer writes its own property classes, which this runtime cannot load:
				// the first HTTP port is then read from the file's XML.
				if (port < 0)
					port = firstHttpPort(configFile);
			}
		}
		if (port < 0)
			port = 8080;
		System.out.println("Serving the files of " + root);
		IntegratedWebServer server = new IntegratedWebServer(root, null, null, null, null);
		server.start(bind, port, 0, null, null);
		System.out.println("Listening on http://" + (bind == null ? "localhost" : bind) + ":" + server.getPort() + "/");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(5000)));
		Thread.currentThread().join();
	}

	/**
	 * The port of the first HTTP (protocol 0) port configuration written in the file; -1 if none.
	 */
	private static int firstHttpPort(File configFile) {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getElementsByTagName("p");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (e.getAttribute("c").endsWith("WebServerPortConfig")) {
					String portText = null, protocol = "0";
					for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element c && "port".equals(c.getAttribute("n")))
							portText = c.getTextContent().trim();
						else if (n instanceof Element c && "protocol".equals(c.getAttribute("n")))
							protocol = c.getTextContent().trim();
					}
					if (portText != null && "0".equals(protocol)) {
						System.out.println("Configured port: HTTP " + portText);
						return Integer.parseInt(portText);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Failed reading the ports of the server configuration: " + e);
		}
		return -1;
	}

	private static String names(ServerConfigEnvProps[] envs) {
		StringBuilder sb = new StringBuilder();
		for (ServerConfigEnvProps e : envs)
			sb.append(sb.length() > 0 ? ", " : "").append(e.getPropName());
		return sb.length() == 0 ? "(none)" : sb.toString();
	}
}
