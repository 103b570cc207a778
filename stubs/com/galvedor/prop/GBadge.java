// Stand-in for the runtime library type com.galvedor.prop.GBadge (no registry serves it).
package com.galvedor.prop;

import java.util.Objects;

import com.galvedor.text.KString;

/**
 * A badge shown on a component: a text, its color, its location and a font size (0: default).
 */
public class GBadge {

	public enum Color {
		RED("Red"), BLUE("Blue"), GREEN("Green");

		public final String description;

		Color(String description) {
			this.description = description;
		}
	}

	public enum Location {
		TOP_RIGHT("Top right"), TOP_LEFT("Top left"), BOTTOM_RIGHT("Bottom right"), BOTTOM_LEFT("Bottom left");

		public final String description;

		Location(String description) {
			this.description = description;
		}
	}

	public final KString text;
	public final Color color;
	public final Location location;
	public final int fontSize;

	public GBadge(KString text) {
		this(text, Color.RED, Location.TOP_RIGHT, 0);
	}

	public GBadge(KString text, Color color, Location location, int fontSize) {
		this.text = text;
		this.color = color;
		this.location = location;
		this.fontSize = fontSize;
	}

	/**
	 * @return "color,location,fontSize,text" (the text as {@link KStringProp} writes it).
	 */
	String getString() {
		return color + "," + location + "," + fontSize + "," + new KStringProp().toElementString(text);
	}

	static GBadge parse(String s) {
		if (s == null) {
			return null;
		}
		String[] p = s.split(",", 4);
		return new GBadge(KStringProp.parseKString(p[3]), Color.valueOf(p[0]), Location.valueOf(p[1]), Integer.parseInt(p[2]));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GBadge b && b.color == color && b.location == location && b.fontSize == fontSize
			&& Objects.equals(b.text, text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, location, fontSize, text);
	}

}
