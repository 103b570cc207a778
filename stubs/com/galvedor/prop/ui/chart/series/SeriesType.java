// Stand-in for the runtime library type com.galvedor.prop.ui.chart.series.SeriesType (no registry serves it).
package com.galvedor.prop.ui.chart.series;

/**
 * Kind of a data point of a series, by the values it has.
 */
public enum SeriesType {
	/** No value. */
	NO_VALUE(),
	/** A value: "v". */
	SIMPLE("v"),
	/** A point: "x", "y". */
	X_Y("x", "y"),
	/** A point with a size: "x", "y", "s". */
	BUBBLE("x", "y", "s"),
	/** Open, high, low and close: "o", "h", "l", "c". */
	OHLC("o", "h", "l", "c");

	private final String[] names;

	SeriesType(String... names) {
		this.names = names;
	}

	/**
	 * @return the names of the values of a data point of this kind, in order.
	 */
	String[] getNames() {
		return names;
	}

	/**
	 * @return the kind of a data point with that many values, or null.
	 */
	static SeriesType ofCount(int count) {
		for (SeriesType t : values()) {
			if (t.names.length == count) {
				return t;
			}
		}
		return null;
	}
}
