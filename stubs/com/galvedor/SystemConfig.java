// Stand-in for the runtime library type com.galvedor.SystemConfig (no registry serves it).
package com.galvedor;

import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import javax.crypto.Cipher;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Facts about the running system and this build.
 */
public final class SystemConfig {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static final boolean isWindows = OS_NAME.startsWith("windows");

	public static final boolean isWin = isWindows;

	public static final boolean isWin11 = OS_NAME.startsWith("windows 11");

	public static final boolean isMac = OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");

	public static final boolean isLinux = OS_NAME.startsWith("linux");

	/**
	 * Development mode is off: it is a constant and nothing changes it.
	 */
	public static final boolean isDevelopmentMode = false;

	/**
	 * The web client files are served as separate sources; no compressed build is present.
	 */
	public static final boolean WEB_COMPRESS = false;

	/**
	 * Whether the JRE allows AES keys of 256 bits (unlimited strength cryptography).
	 */
	public static final boolean HAS_UNLIMITED_CRYPTO = hasUnlimitedCrypto();

	/** The version of the bundle holding this class, e.g. "1.0.0.202612121300", or "unknown". */
	public static final String VERSION_BUILD = getBundleVersion();

	/** The build identifier: the version qualifier, or the version itself when it has none. */
	public static final String BUILD = getBuild(VERSION_BUILD);

	/** When this class was built: the modification time of its class file, or the time of loading. */
	public static final ZonedDateTime buildDateTime = getBuildDateTime();

	private SystemConfig() {
	}

	private static boolean hasUnlimitedCrypto() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	private static String getBundleVersion() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(SystemConfig.class);
			if (bundle != null) {
				return bundle.getVersion().toString();
			}
		} catch (Throwable e) {
			// Not running in an OSGi framework.
		}
		String version = SystemConfig.class.getPackage().getImplementationVersion();
		return version != null ? version : "unknown";
	}

	private static String getBuild(String version) {
		int n = 0;
		int index = -1;
		for (int i = 0; i < version.length(); i++) {
			if (version.charAt(i) == '.' && ++n == 3) {
				index = i;
				break;
			}
		}
		return index >= 0 ? version.substring(index + 1) : version;
	}

	private static ZonedDateTime getBuildDateTime() {
		long time = 0;
		try {
			URL url = SystemConfig.class.getResource("SystemConfig.class");
			if (url != null) {
				URLConnection connection = url.openConnection();
				time = connection.getLastModified();
			}
		} catch (Exception e) {
			// Fall back to the time of loading.
		}
		if (time <= 0) {
			time = System.currentTimeMillis();
		}
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
	}

}
