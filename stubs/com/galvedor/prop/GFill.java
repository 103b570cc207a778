// Stand-in for the runtime library type com.galvedor.prop.GFill (no registry serves it).
package com.galvedor.prop;

/**
 * A fill: a solid color, a gradient or an image pattern.
 */
public abstract class GFill {

	public enum Type {
		SOLID, GRADIENT, PATTERN
	}

	public static final GFill DEFAULT = new GFillSolid(GColor.NONE);

	public abstract Type getType();

	/**
	 * @return the fill as text ("TYPE:details"), as read back by the XML form.
	 */
	public abstract String getString();

	static GFill parse(String s) {
		if (s == null) {
			return null;
		}
		int colon = s.indexOf(':');
		String rest = s.substring(colon + 1);
		return switch (Type.valueOf(s.substring(0, colon))) {
			case SOLID -> new GFillSolid(GColor.parse(rest));
			case GRADIENT -> new GFillGradient(GGradient.parse(rest));
			case PATTERN -> GFillPattern.parsePattern(rest);
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GFill f && f.getString().equals(getString());
	}

	@Override
	public int hashCode() {
		return getString().hashCode();
	}

	@Override
	public String toString() {
		return getString();
	}

}
