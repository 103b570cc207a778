// Stand-in for the runtime library type com.galvedor.prop.ui.chart.series.Series (no registry serves it).
package com.galvedor.prop.ui.chart.series;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * A series of a chart: its data points ({@link SeriesValue}) in order.
 */
public class Series extends PropCnr {

	public Series() {
	}

	public Series(Atom atom) {
		super(atom);
	}

	/**
	 * @return the kind of the first data point that has a value, NO_VALUE when none has.
	 */
	public SeriesType getSeriesType() {
		for (SeriesValue sv : getProps(SeriesValue.class)) {
			SeriesType t = sv.getSeriesType();
			if (t != null && t != SeriesType.NO_VALUE) {
				return t;
			}
		}
		return SeriesType.NO_VALUE;
	}

	/**
	 * @return a deep copy.
	 */
	@Override
	public Series clone() {
		try {
			return (Series) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
