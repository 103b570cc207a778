// Stand-in for the runtime library type com.galvedor.license.HardwareIdentication (no registry serves it).
package com.galvedor.license;

import com.galvedor.os.HardwareInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * The ways this machine is identified: each is a hash of some of its hardware properties.
 */
public enum HardwareIdentication {
	OS("os.name", "os.arch", "os.version"),
	PROCESSORS("os.arch", "processors"),
	HOST("hostName"),
	NETWORK("macAddresses");

	private final String[] keys;

	HardwareIdentication(String... keys) {
		this.keys = keys;
	}

	/** A SHA-256 hash of the property values this identification is made of. */
	public String getIdentification() {
		Map<String, String> props = HardwareInfo.getInstance().getProperties();
		StringBuilder sb = new StringBuilder();
		for (String key : keys)
			sb.append(key).append('=').append(props.getOrDefault(key, "")).append('\n');
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
