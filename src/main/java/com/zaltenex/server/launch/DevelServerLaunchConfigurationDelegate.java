package com.zaltenex.server.launch;

import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.galvedor.ILog;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Launches the development server (launch configuration type "com.zaltenex.develserver"): the
 * Java program JettyRunConfiguration of the module project's class path, with the server
 * configuration file and its environment as program arguments, and remembers the HTTP port of
 * the configuration launched last.
 */
public class DevelServerLaunchConfigurationDelegate extends JavaLaunchDelegate {

	private static final String ATTR_SERVER_CONFIG_FILE = "com.zaltenex.develserver.serverConfigFile";
	private static final String ATTR_SERVER_ENV = "com.zaltenex.develserver.serverEnv";

	/**
	 * Volatile because any thread may read it. It stays -1 until a launch with a readable
	 * configuration file.
	 */
	private static volatile int lastLaunchedUnsecuredPort = -1;

	/** The HTTP port of the server configuration launched last; -1 when unknown. */
	public static int getLastLaunchedServerConfigUnsecuredPort() {
		return lastLaunchedUnsecuredPort;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// Set before the launch starts, so a launch that fails still updates it. A missing file
		// sets it back to -1.
		lastLaunchedUnsecuredPort = readUnsecuredPort(configuration.getAttribute(ATTR_SERVER_CONFIG_FILE, ""));
		super.launch(configuration, mode, launch, monitor);
	}

	/** The program arguments of the configuration, then the server configuration file and environment. */
	@Override
	public String getProgramArguments(ILaunchConfiguration configuration) throws CoreException {
		String arguments = super.getProgramArguments(configuration);
		String configFile = configuration.getAttribute(ATTR_SERVER_CONFIG_FILE, "");
		// Without the attribute the environment is "default".
		String environment = configuration.getAttribute(ATTR_SERVER_ENV, "default");
		StringBuilder sb = new StringBuilder(arguments != null ? arguments : "");
		if (sb.length() > 0) {
			sb.append(' ');
		}
		// Both are always passed quoted, even when empty: no file gives the argument "".
		sb.append(quote(configFile)).append(' ').append(quote(environment));
		return sb.toString();
	}

	private static String quote(String argument) {
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before a quote would be doubled as well. C:\a"b becomes "C:\\a\"b".
		return '"' + argument.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** The port of the first HTTP (protocol 0) port of the server configuration file; -1 if none. */
	private static int readUnsecuredPort(String configFile) {
		// A missing file gives -1 without a warning.
		if (configFile.isEmpty() || !new File(configFile).isFile()) {
			return -1;
		}
		try {
			EditorServerSettings settings = ServerConfigFile.loadFile(new File(configFile));
			for (EditorWebServerPortConfig portConfig : settings.getProps(EditorWebServerPortConfig.class)) {
				// Only the first protocol 0 port counts, in the order of getProps.
				if (portConfig.getProtocol() == 0) {
					return portConfig.getPort();
				}
			}
		} catch (Exception e) {
			// An unreadable file is logged, and the launch goes on with the port -1.
			ILog.WARNING(DevelServerLaunchConfigurationDelegate.class, "Failed reading the ports of " + configFile, e);
		}
		return -1;
	}
}
