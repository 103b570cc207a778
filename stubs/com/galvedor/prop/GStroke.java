// Stand-in for the runtime library type com.galvedor.prop.GStroke (no registry serves it).
package com.galvedor.prop;

import java.util.Objects;

/**
 * A line stroke: cap, join, miter limit, width, dash style and color.
 */
public class GStroke {

	public enum Cap {
		BUTT, ROUND, SQUARE
	}

	public enum Join {
		MITER, ROUND, BEVEL
	}

	public enum Style {
		NONE, SOLID, SHORT_DASH, SHORT_DOT, SHORT_DASH_DOT, SHORT_DASH_DOT_DOT, DOT, DASH, LONG_DASH, DASH_DOT, LONG_DASH_DOT,
		LONG_DASH_DOT_DOT
	}

	public final Cap cap;
	public final Join join;
	public final float miterLimit;
	public final float width;
	public final Style style;
	public final GColor color;

	public GStroke(Cap cap, Join join, float miterLimit, float width, Style style, GColor color) {
		this.cap = cap;
		this.join = join;
		this.miterLimit = miterLimit;
		this.width = width;
		this.style = style;
		this.color = color;
	}

	/**
	 * @return "cap,join,miterLimit,width,style,color".
	 */
	public String getString() {
		return cap + "," + join + "," + miterLimit + "," + width + "," + style + "," + (color != null ? color.getString() : "");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GStroke s && s.getString().equals(getString());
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
