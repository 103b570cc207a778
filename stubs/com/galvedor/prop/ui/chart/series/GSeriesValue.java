// Stand-in for the runtime library type com.galvedor.prop.ui.chart.series.GSeriesValue (no registry serves it).
package com.galvedor.prop.ui.chart.series;

import java.util.Arrays;

/**
 * The value of a data point of a series: the numbers of its kind of point (see {@link SeriesType}).
 * Its text form is the numbers separated by commas ("1.5", "3,4", "10,12,9,11"), empty for no value.
 */
public class GSeriesValue {

	private final SeriesType type;
	private final double[] values;

	GSeriesValue(SeriesType type, double[] values) {
		this.type = type;
		this.values = values;
	}

	/**
	 * @throws NumberFormatException when a number cannot be read.
	 * @throws IllegalArgumentException when there are more numbers than a point has.
	 */
	public static GSeriesValue fromString(String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return NoValue.NO_VALUE;
		}
		String[] parts = t.split("[,;]");
		SeriesType type = SeriesType.ofCount(parts.length);
		if (type == null) {
			throw new IllegalArgumentException("Not a series value: " + text);
		}
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Double.parseDouble(parts[i].trim());
		}
		return new GSeriesValue(type, values);
	}

	public SeriesType getSeriesType() {
		return type;
	}

	/**
	 * @return the value of that name ("v", "x", "y", ...), or null.
	 */
	Double get(String name) {
		String[] names = type.getNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return values[i];
			}
		}
		return null;
	}

	/**
	 * @return the text form of the value.
	 */
	public String getString() {
		StringBuilder sb = new StringBuilder();
		for (double v : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(v == Math.rint(v) && !Double.isInfinite(v) ? Long.toString((long) v) : Double.toString(v));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GSeriesValue o && o.type == type && Arrays.equals(o.values, values);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return getString();
	}
}
