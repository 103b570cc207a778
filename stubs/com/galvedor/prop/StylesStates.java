// Stand-in for the runtime library type com.galvedor.prop.StylesStates (no registry serves it).
package com.galvedor.prop;

/**
 * The states state styles apply in, as bits of a mask.
 */
public class StylesStates {

	private static final String[] NAMES = { "Hover", "Focus", "Active", "Disabled", "Selected", "Checked", "Read-only",
		"Invalid" };

	private StylesStates() {
	}

	/**
	 * @return the names of the states of a mask, e.g. "Hover + Focus"; "(undefined)" for -1, "(none)" for 0.
	 */
	public static String getDescription(int mask) {
		if (mask < 0) {
			return "(undefined)";
		}
		if (mask == 0) {
			return "(none)";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			if ((mask & (1 << i)) != 0) {
				if (sb.length() > 0) {
					sb.append(" + ");
				}
				sb.append(NAMES[i]);
			}
		}
		int unknown = mask & ~((1 << NAMES.length) - 1);
		if (unknown != 0) {
			if (sb.length() > 0) {
				sb.append(" + ");
			}
			sb.append("0x").append(Integer.toHexString(unknown));
		}
		return sb.toString();
	}

}
