package com.zaltenex.prop;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Holds starred and adaptive settings for the user defined properties.
 * <p>
 * Typed and non-typed names are both supported.
 */
public class StarredAdaptive {

	/**
	 * Shared by all editors in the process; the static block seeds default starred names before
	 * any settings load.
	 */
	private static final HashMap<String, StarredAdaptive> adaptiveByName = new HashMap<>();

	static {
		setPropertyStarred("width", true);
		setPropertyStarred("x", true);
		setPropertyStarred("length", true);
		setPropertyStarred("$name", true);
		setPropertyStarred("text", true);
	}

	/**
	 * Converts textual format of persistable settings to data structure (names)
	 *
	 * @param data the settings (tab separated ascii: name, starred, use-count, last used time)
	 */
	public static void loadSettings(String data) {
		// Loading replaces all entries, including the seeded defaults; null leaves the map empty.
		adaptiveByName.clear();
		if(data ==null)
			return;
		StringTokenizer lines = new StringTokenizer(data,"\n");
		while(lines.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(lines.nextToken(),"\t");
			try {
				// A line with fewer than four fields or a non-numeric count or time is skipped;
				// earlier good lines are kept.
				String name = tokens.nextToken();
				StarredAdaptive newItem = new StarredAdaptive(name);
				newItem.starred = tokens.nextToken().equals("1");
				newItem.useCount = Long.parseLong(tokens.nextToken());
				newItem.lastUsedTime = Long.parseLong(tokens.nextToken());
				adaptiveByName.put(name,newItem);
			} catch (Exception e) {
				// Ignore, problem with data
			}
		}
	}

	/**
	 * Converts data to file settings
	 *
	 * @return the converted data (tab separated csv: name, starred, use-count, last used time)
	 */
	public static String getSettings() {
		StringBuilder sb = new StringBuilder();
		// Output order follows the HashMap and is not stable, but loadSettings does not depend on
		// order.
		for(StarredAdaptive sa : adaptiveByName.values()) {
			if(sb.length()>0)
				sb.append('\n');
			sb.append(sa.name);
			sb.append('\t');
			sb.append((sa.starred)?'1':'0');
			sb.append('\t');
			sb.append(sa.useCount);
			sb.append('\t');
			sb.append(sa.lastUsedTime);
		}
		return sb.toString();
	}

	/**
	 * Sets a original or typed name as starred or not starred
	 *
	 * @param propertyName the property name (originally separate name or typed variable name)
	 * @param starred true; if this entry should be marked as starred
	 */
	public static void setPropertyStarred(String propertyName, boolean starred) {
		StarredAdaptive sa = adaptiveByName.get(propertyName);
		if(sa==null) {
			sa = new StarredAdaptive(propertyName);
			adaptiveByName.put(propertyName,sa);
		}
		sa.starred = starred;
	}

	/**
	 * Checks if an original or typed name is starred or not
	 *
	 * @param propertyName the property name (originally separate name or typed variable name)
	 * @return true; if the property is starred
	 */
	public static boolean isPropertyStarred(String propertyName) {
		StarredAdaptive sa = adaptiveByName.get(propertyName);
		return (sa==null)?false:sa.starred;
	}

	/**
	 * Mark a property as recently used. If not previously used, it
	 * also becomes adaptive.
	 *
	 * @param propertyName the property name (originally separate name or typed variable name)
	 */
	public static void markRecentlyUsed(String propertyName) {
		StarredAdaptive sa = adaptiveByName.get(propertyName);
		// A first mark creates the entry with use count 1 and the current time; only later marks
		// increment.
		if(sa==null) {
			sa = new StarredAdaptive(propertyName);
			adaptiveByName.put(propertyName,sa);
		}
		else {
			sa.useCount++;
			sa.lastUsedTime = System.currentTimeMillis();
		}
	}

	private final String name;
	private Boolean starred = Boolean.FALSE;
	private long useCount = 1;
	private long lastUsedTime = System.currentTimeMillis();

	private StarredAdaptive(String propertyName) {
		this.name = propertyName;
	}
}
