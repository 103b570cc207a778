// Stand-in for the runtime library type com.galvedor.prop.GColor (no registry serves it).
package com.galvedor.prop;

import java.text.ParseException;
import java.util.Locale;

/**
 * A color: an ARGB value (with or without alpha), or one of the special colors INHERIT and NONE
 * (transparent).
 */
public class GColor {

	public static final GColor INHERIT = new GColor(0, false, "inherit");
	public static final GColor NONE = new GColor(0, true, "transparent");

	private final int argb;
	private final boolean alpha;
	private final String special;

	/**
	 * @param argb the color as 0xAARRGGBB (alpha used when alpha is true).
	 */
	public GColor(int argb, boolean alpha) {
		this(argb, alpha, null);
	}

	private GColor(int argb, boolean alpha, String special) {
		this.argb = alpha ? argb : (argb | 0xFF000000);
		this.alpha = alpha;
		this.special = special;
	}

	/**
	 * @return the color as 0xAARRGGBB.
	 */
	public int getColor() {
		return argb;
	}

	public boolean isInherited() {
		return this == INHERIT || "inherit".equals(special);
	}

	public boolean isTransparent() {
		return this == NONE || "transparent".equals(special) || (alpha && (argb >>> 24) == 0);
	}

	/**
	 * Parses "#RRGGBB", "#AARRGGBB", "rgb(r,g,b)", "rgba(r,g,b,a)", "inherit", "transparent"/"none".
	 *
	 * @return the color.
	 * @throws ParseException when the text is no color.
	 */
	public static GColor parseGColor(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No color", 0);
		}
		String t = text.trim().toLowerCase(Locale.ROOT);
		if (t.equals("inherit")) {
			return INHERIT;
		}
		if (t.equals("transparent") || t.equals("none")) {
			return NONE;
		}
		GColor c = null;
		try {
			if (t.startsWith("#")) {
				String h = t.substring(1);
				if (h.length() == 3) {
					h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
				}
				if (h.length() == 6) {
					c = new GColor(Integer.parseInt(h, 16), false);
				}
				else if (h.length() == 8) {
					c = new GColor((int) Long.parseLong(h, 16), true);
				}
			}
			if (t.startsWith("rgb")) {
				int open = t.indexOf('(');
				int close = t.lastIndexOf(')');
				String[] parts = t.substring(open + 1, close).split(",");
				int r = Integer.parseInt(parts[0].trim());
				int g = Integer.parseInt(parts[1].trim());
				int b = Integer.parseInt(parts[2].trim());
				if (parts.length > 3) {
					int a = (int) Math.round(Double.parseDouble(parts[3].trim()) * 255);
					c = new GColor((a << 24) | (r << 16) | (g << 8) | b, true);
				}
				else {
					c = new GColor((r << 16) | (g << 8) | b, false);
				}
			}
		}
		catch (RuntimeException e) {
			c = null;
		}
		if (c == null) {
			throw new ParseException("Invalid color '" + text + "'", 0);
		}
		return c;
	}

	/**
	 * Reads the text of {@link #getString()}.
	 */
	static GColor parse(String s) {
		try {
			return s != null ? parseGColor(s) : null;
		}
		catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return the color as CSS.
	 */
	public String getCSSValue() {
		if (special != null) {
			return special;
		}
		int a = argb >>> 24;
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		if (alpha && a != 255) {
			return "rgba(" + r + "," + g + "," + b + "," + (Math.round(a / 255.0 * 1000) / 1000.0) + ")";
		}
		return String.format("#%02x%02x%02x", r, g, b);
	}

	/**
	 * @return the color as text, as read back by {@link #parseGColor(String)}.
	 */
	public String getString() {
		if (special != null) {
			return special;
		}
		return alpha ? String.format("#%08x", argb) : String.format("#%06x", argb & 0xFFFFFF);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GColor c && c.argb == argb && c.alpha == alpha && java.util.Objects.equals(c.special, special);
	}

	@Override
	public int hashCode() {
		return argb * 31 + (alpha ? 1 : 0);
	}

	@Override
	public String toString() {
		return getCSSValue();
	}

}
