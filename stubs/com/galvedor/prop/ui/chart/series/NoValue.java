// Stand-in for the runtime library type com.galvedor.prop.ui.chart.series.NoValue (no registry serves it).
package com.galvedor.prop.ui.chart.series;

/**
 * The value of a data point that has none.
 */
public final class NoValue extends GSeriesValue {

	public static final NoValue NO_VALUE = new NoValue();

	private NoValue() {
		super(SeriesType.NO_VALUE, new double[0]);
	}
}
