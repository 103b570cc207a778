// Stand-in for the runtime library type com.galvedor.server.JettyRunConfiguration (no registry serves it).
package com.galvedor.server;

import com.galvedor.jetty.IntegratedWebServer;

import java.io.File;

/**
 * PLAIN STAND-IN for the development server (iiziServer run from the designer): the iiziServer
 * application runtime is not part of this installation. It serves the files of the working
 * directory (the launched project) over HTTP with Jetty, on the port of "--port" (default 8080),
 * and says what it loaded.
 * <p>
 * Arguments: [--port N] [--bind ADDRESS] SERVER_CONFIGURATION_FILE ENVIRONMENT_NAME
 */
public class JettyRunConfiguration {
	public static void main(String[] args) throws Exception {
		String bind = null;
		int port = 8080;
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
		System.out.println("Serving the files of " + root);
		IntegratedWebServer server = new IntegratedWebServer(root, null, null, null, null);
		server.start(bind, port, 0, null, null);
		System.out.println("Listening on http://" + (bind == null ? "localhost" : bind) + ":" + server.getPort() + "/");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(5000)));
		Thread.currentThread().join();
	}
}
