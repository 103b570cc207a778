// Stand-in for the runtime library type com.galvedor.os.HardwareInfo (no registry serves it).
package com.galvedor.os;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties of this machine's hardware and operating system, read from the JDK.
 */
public class HardwareInfo {
	private static HardwareInfo instance;
	private final Map<String, String> properties;

	private HardwareInfo() {
		TreeMap<String, String> map = new TreeMap<>();
		for (String key : new String[] { "os.name", "os.arch", "os.version", "java.version", "java.vendor" })
			map.put(key, System.getProperty(key, ""));
		Runtime rt = Runtime.getRuntime();
		map.put("processors", Integer.toString(rt.availableProcessors()));
		map.put("maxMemory", Long.toString(rt.maxMemory()));
		try {
			map.put("hostName", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			map.put("hostName", "");
		}
		TreeSet<String> macs = new TreeSet<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac != null && mac.length > 0)
					macs.add(HexFormat.ofDelimiter(":").formatHex(mac));
			}
		} catch (Exception e) {
			// no network interfaces readable
		}
		map.put("macAddresses", String.join(",", macs));
		properties = Collections.unmodifiableMap(map);
	}

	public static synchronized HardwareInfo getInstance() {
		if (instance == null)
			instance = new HardwareInfo();
		return instance;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
