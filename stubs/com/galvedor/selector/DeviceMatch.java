// Stand-in for the runtime library type com.galvedor.selector.DeviceMatch (no registry serves it).
package com.galvedor.selector;

import com.galvedor.prop.EnvProps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Device names used in selectors, each with its description and the pattern its browser's
 * User-Agent matches.
 */
public class DeviceMatch {
	private static final LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
	private static final LinkedHashMap<String, Pattern> patterns = new LinkedHashMap<>();

	private static void add(String name, String description, String userAgentRegex) {
		descriptions.put(name, description);
		patterns.put(name, Pattern.compile(userAgentRegex, Pattern.CASE_INSENSITIVE));
	}

	static {
		add("mobile", "Any mobile device (phone or tablet)", "Mobi|Android|iPhone|iPad|iPod");
		add("phone", "Mobile phone", "iPhone|iPod|Android.*Mobile|Windows Phone");
		add("tablet", "Tablet", "iPad|Android(?!.*Mobile)|Tablet");
		add("desktop", "Desktop or laptop computer", "^(?!.*(Mobi|Android|iPhone|iPad|iPod)).*(Windows NT|Macintosh|X11|Linux|CrOS)");
		add("android", "Android device", "Android");
		add("ios", "Apple iOS device (iPhone, iPad, iPod)", "iPhone|iPad|iPod");
		add("iphone", "Apple iPhone", "iPhone");
		add("ipad", "Apple iPad", "iPad");
		add("windows", "Microsoft Windows computer", "Windows NT");
		add("mac", "Apple Mac computer", "Macintosh(?!.*Mobile)");
		add("linux", "Linux computer", "Linux(?!.*Android)|X11");
		add("chromeos", "Chrome OS computer", "CrOS");
		add("chrome", "Google Chrome browser", "Chrome/(?!.*(Edg/|OPR/))");
		add("firefox", "Mozilla Firefox browser", "Firefox/");
		add("safari", "Apple Safari browser", "Version/[0-9.]+.*Safari/(?!.*(Chrome|CriOS|FxiOS))");
		add("edge", "Microsoft Edge browser", "Edg(e|A|iOS)?/");
		add("opera", "Opera browser", "OPR/|Opera");
		add("webkit", "WebKit based browser", "AppleWebKit/");
	}

	/** @return device name to description */
	public static Map<String, String> getMap() {
		return Collections.unmodifiableMap(descriptions);
	}

	/** @return the description, or null if the device name is unknown */
	public static String getDescription(String name) {
		return name == null ? null : descriptions.get(name.toLowerCase());
	}

	public static boolean exists(String name) {
		return getDescription(name) != null;
	}

	/** @return true if the User-Agent is the device */
	private static boolean matchUserAgent(String userAgent, String name) {
		Pattern p = name == null || userAgent == null ? null : patterns.get(name.toLowerCase());
		return p != null && p.matcher(userAgent).find();
	}

	/**
	 * @return true if the client's browser ("userAgent" in the client environment) is the device
	 */
	public static boolean match(EnvProps environment, String name) {
		if (environment == null || environment.getClientEnv() == null)
			return false;
		return matchUserAgent(environment.getClientEnv().getValue("userAgent"), name);
	}

	/** @return the names of the devices the User-Agent matches, separated by ", " */
	public static String getSelectorMatch(String userAgent) {
		StringBuilder sb = new StringBuilder();
		for (String name : patterns.keySet()) {
			if (matchUserAgent(userAgent, name)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(name);
			}
		}
		return sb.length() == 0 ? "(no device matches)" : sb.toString();
	}
}
