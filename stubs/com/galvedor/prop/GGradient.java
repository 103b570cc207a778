// Stand-in for the runtime library type com.galvedor.prop.GGradient (no registry serves it).
package com.galvedor.prop;

import java.util.Arrays;

/**
 * A color gradient: type (0 linear, 1 radial), start (angle or position), size (radial only) and
 * the color swatches with their stops (percent).
 */
public class GGradient {

	/**
	 * A color (0xAARRGGBB) at a stop (percent).
	 */
	public static class Swatch {

		public final int color;
		public final int stop;

		public Swatch(int color, int stop) {
			this.color = color;
			this.stop = stop;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Swatch s && s.color == color && s.stop == stop;
		}

		@Override
		public int hashCode() {
			return color * 31 + stop;
		}

	}

	public static final GGradient NONE = new GGradient(0, 0, 0, new Swatch[0]);

	private final int type;
	private final int start;
	private final int size;
	private final Swatch[] swatches;

	public GGradient(int type, int start, int size, Swatch[] swatches) {
		this.type = type;
		this.start = start;
		this.size = size;
		this.swatches = swatches != null ? swatches.clone() : new Swatch[0];
	}

	public int getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getSize() {
		return size;
	}

	public int getSwatchCount() {
		return swatches.length;
	}

	public Swatch getSwatch(int index) {
		return swatches[index];
	}

	/**
	 * @return the gradient as CSS (linear-gradient or radial-gradient).
	 */
	public String getCSSValue() {
		StringBuilder sb = new StringBuilder(type == 1 ? "radial-gradient(" : "linear-gradient(");
		sb.append(type == 1 ? "circle " + size + "px at " + start + "%" : start + "deg");
		for (Swatch s : swatches) {
			sb.append(", ").append(new GColor(s.color, true).getCSSValue()).append(' ').append(s.stop).append('%');
		}
		return sb.append(')').toString();
	}

	/**
	 * @return "type,start,size[,color,stop]...".
	 */
	public String getString() {
		StringBuilder sb = new StringBuilder().append(type).append(',').append(start).append(',').append(size);
		for (Swatch s : swatches) {
			sb.append(',').append(Integer.toHexString(s.color)).append(',').append(s.stop);
		}
		return sb.toString();
	}

	static GGradient parse(String s) {
		if (s == null) {
			return null;
		}
		String[] p = s.split(",");
		Swatch[] sw = new Swatch[(p.length - 3) / 2];
		for (int i = 0; i < sw.length; i++) {
			sw[i] = new Swatch((int) Long.parseLong(p[3 + 2 * i], 16), Integer.parseInt(p[4 + 2 * i]));
		}
		return new GGradient(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), sw);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GGradient g && g.type == type && g.start == start && g.size == size && Arrays.equals(g.swatches, swatches);
	}

	@Override
	public int hashCode() {
		return getString().hashCode();
	}

	@Override
	public String toString() {
		return getCSSValue();
	}

}
