// Stand-in for the runtime library type com.galvedor.prop.GFont (no registry serves it).
package com.galvedor.prop;

import java.util.Objects;

/**
 * A CSS font: family, size, weight, style and variant (texts as CSS writes them; empty when not set).
 */
public class GFont {

	public static final GFont DEFAULT = new GFont("", "", "", "", "");

	public final String family;
	public final String size;
	public final String weight;
	public final String style;
	public final String variant;

	public GFont(String family, String size, String weight, String style, String variant) {
		this.family = family != null ? family : "";
		this.size = size != null ? size : "";
		this.weight = weight != null ? weight : "";
		this.style = style != null ? style : "";
		this.variant = variant != null ? variant : "";
	}

	/**
	 * @return "family|size|weight|style|variant".
	 */
	public String getString() {
		return family + "|" + size + "|" + weight + "|" + style + "|" + variant;
	}

	static GFont parse(String s) {
		if (s == null) {
			return null;
		}
		String[] p = s.split("\\|", -1);
		return new GFont(p.length > 0 ? p[0] : "", p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "",
			p.length > 4 ? p[4] : "");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GFont f && f.getString().equals(getString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getString());
	}

	@Override
	public String toString() {
		return getString();
	}

}
