// Stand-in for the runtime library type com.galvedor.text.util.PrettyLocaledTexts (no registry serves it).
package com.galvedor.text.util;

/**
 * Texts for showing values to a user; the default is English.
 */
public class PrettyLocaledTexts {

	private static final PrettyLocaledTexts DEFAULT = new PrettyLocaledTexts();

	/** Unit lengths in seconds and names, smallest first: second, minute, hour, day, week, year. */
	private static final long[] UNIT_SECONDS = { 1, 60, 3600, 86400, 7 * 86400L, 365 * 86400L };
	private static final String[] UNIT_NAMES = { "second", "minute", "hour", "day", "week", "year" };

	public static PrettyLocaledTexts getDefault() {
		return DEFAULT;
	}

	/**
	 * @param seconds the duration in seconds.
	 * @param largestUnit the largest unit used: 0 second, 1 minute, 2 hour, 3 day, 4 week, 5 year.
	 * @param smallestUnit the smallest unit shown; a rest below it is dropped.
	 * @param maxParts the most units shown, from the largest one present.
	 * @return e.g. "2 weeks, 3 days and 4 hours".
	 */
	public String decorateDuration(long seconds, int largestUnit, int smallestUnit, int maxParts) {
		largestUnit = Math.max(0, Math.min(largestUnit, UNIT_SECONDS.length - 1));
		smallestUnit = Math.max(0, Math.min(smallestUnit, largestUnit));
		StringBuilder sb = new StringBuilder();
		long rest = Math.abs(seconds);
		int parts = 0;
		java.util.ArrayList<String> texts = new java.util.ArrayList<>();
		for (int u = largestUnit; u >= smallestUnit && parts < maxParts; u--) {
			long count = rest / UNIT_SECONDS[u];
			rest %= UNIT_SECONDS[u];
			if (count > 0) {
				texts.add(count + " " + UNIT_NAMES[u] + (count == 1 ? "" : "s"));
				parts++;
			}
		}
		if (texts.isEmpty()) {
			texts.add("0 " + UNIT_NAMES[smallestUnit] + "s");
		}
		if (seconds < 0) {
			sb.append('-');
		}
		for (int i = 0; i < texts.size(); i++) {
			if (i > 0) {
				sb.append(i == texts.size() - 1 ? " and " : ", ");
			}
			sb.append(texts.get(i));
		}
		return sb.toString();
	}

}
