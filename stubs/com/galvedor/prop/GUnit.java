// Stand-in for the runtime library type com.galvedor.prop.GUnit (no registry serves it).
package com.galvedor.prop;

import java.util.Locale;
import java.util.Objects;

/**
 * A CSS size: a number with a unit ("10px", "1.5em", "50%"), a keyword ("auto"), or any CSS text
 * (pure CSS, e.g. "calc(100% - 4px)").
 */
public class GUnit {

	private static final String[] UNITS = { "px", "em", "rem", "%", "pt", "pc", "cm", "mm", "in", "ex", "ch", "vw", "vh",
		"vmin", "vmax", "fr" };

	private final double number;
	private final String unit;
	/** The keyword or CSS text, null for a number with a unit. */
	private final String css;
	private final boolean pureCSS;

	/**
	 * @param pixels a size in pixels.
	 */
	public GUnit(int pixels) {
		this(pixels, "px", null, false);
	}

	private GUnit(double number, String unit, String css, boolean pureCSS) {
		this.number = number;
		this.unit = unit;
		this.css = css;
		this.pureCSS = pureCSS;
	}

	/**
	 * Parses a size: a number with an optional unit (px when none).
	 */
	public static GUnit createGUnit(String text) throws GUnitException {
		return createGUnit(text, null);
	}

	/**
	 * @param keywords the keywords also taken (e.g. "auto"), may be null.
	 */
	public static GUnit createGUnit(String text, String[] keywords) throws GUnitException {
		if (text == null || text.isBlank()) {
			throw new GUnitException("Empty size");
		}
		String t = text.trim();
		if (keywords != null) {
			for (String k : keywords) {
				if (k.equalsIgnoreCase(t)) {
					return new GUnit(0, null, k, false);
				}
			}
		}
		String lower = t.toLowerCase(Locale.ROOT);
		String u = "px";
		String num = lower;
		for (String candidate : UNITS) {
			if (lower.endsWith(candidate) && lower.length() > candidate.length()) {
				String rest = lower.substring(0, lower.length() - candidate.length()).trim();
				if (!rest.isEmpty() && (Character.isDigit(rest.charAt(rest.length() - 1)) || rest.endsWith("."))) {
					u = candidate;
					num = rest;
					break;
				}
			}
		}
		try {
			return new GUnit(Double.parseDouble(num), u, null, false);
		}
		catch (NumberFormatException e) {
			throw new GUnitException("Invalid size '" + text + "'");
		}
	}

	/**
	 * A size given as CSS text; a number with a unit is kept as such.
	 *
	 * @param keywords the keywords also taken, may be null.
	 */
	public static GUnit createCSSGUnit(String text, String[] keywords) throws GUnitException {
		try {
			return createGUnit(text, keywords);
		}
		catch (GUnitException e) {
			if (text == null || text.isBlank()) {
				throw e;
			}
			return new GUnit(0, null, text.trim(), true);
		}
	}

	/**
	 * Reads the text of {@link #getString()}.
	 */
	static GUnit parse(String s) {
		if (s == null) {
			return null;
		}
		if (s.startsWith("css:")) {
			return new GUnit(0, null, s.substring(4), true);
		}
		if (s.startsWith("kw:")) {
			return new GUnit(0, null, s.substring(3), false);
		}
		try {
			return createGUnit(s);
		}
		catch (GUnitException e) {
			return new GUnit(0, null, s, true);
		}
	}

	/**
	 * @return true when the size is CSS text, not a number with a unit.
	 */
	public boolean isPureCSS() {
		return pureCSS;
	}

	/**
	 * @param comp the component the size is for.
	 * @param vertical true for a height, false for a width.
	 * @return the size in CSS pixels, or NaN when it cannot be known without the browser (a percentage,
	 *         a viewport size, a keyword or CSS text). em/rem/ex/ch are taken on the default font size
	 *         (16px).
	 */
	public double getPixelValue(com.galvedor.prop.ui.UIComp comp, boolean vertical) {
		if (css != null) {
			return Double.NaN;
		}
		return switch (unit) {
			case "px" -> number;
			case "pt" -> number * 96 / 72;
			case "pc" -> number * 16;
			case "in" -> number * 96;
			case "cm" -> number * 96 / 2.54;
			case "mm" -> number * 96 / 25.4;
			case "em", "rem" -> number * 16;
			case "ex", "ch" -> number * 8;
			default -> Double.NaN;
		};
	}

	public boolean isZero() {
		return css == null && number == 0;
	}

	private String numberText() {
		return number == Math.rint(number) && Math.abs(number) < 1e15 ? Long.toString((long) number) : Double.toString(number);
	}

	/**
	 * @return the size as CSS.
	 */
	public String getCSSValue() {
		if (css != null) {
			return css;
		}
		return numberText() + unit;
	}

	/**
	 * @return the size as text, as read back by the XML form.
	 */
	public String getString() {
		if (css != null) {
			return (pureCSS ? "css:" : "kw:") + css;
		}
		return numberText() + unit;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUnit g && g.number == number && Objects.equals(g.unit, unit) && Objects.equals(g.css, css)
			&& g.pureCSS == pureCSS;
	}

	@Override
	public int hashCode() {
		return Objects.hash(number, unit, css, pureCSS);
	}

	@Override
	public String toString() {
		return getCSSValue();
	}

}
