// Stand-in for the runtime library type com.galvedor.prop.ui.chart.series.SeriesValue (no registry serves it).
package com.galvedor.prop.ui.chart.series;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;

/**
 * A data point of a series: its values are number props named after the kind of point ("v"; "x",
 * "y"; "x", "y", "s"; "o", "h", "l", "c").
 */
public class SeriesValue extends PropCnr {

	public SeriesValue() {
	}

	public SeriesValue(Atom atom) {
		super(atom);
	}

	public SeriesValue(Atom atom, GSeriesValue value) {
		super(atom);
		for (String name : value.getSeriesType().getNames()) {
			try {
				addProp2(new NumberProp(Atom.get(name), value.get(name)));
			}
			catch (Exception e) {
				ILog.SEVERE(getClass(), "Failed adding value " + name + " to " + getFullPropName(), e);
			}
		}
	}

	/**
	 * @return the kind of point by the values present, NO_VALUE when there are none, null when they
	 *         make no kind of point.
	 */
	public SeriesType getSeriesType() {
		SeriesType found = null;
		for (SeriesType t : SeriesType.values()) {
			boolean all = true;
			for (String name : t.getNames()) {
				if (!(getPropValue(name) instanceof Number)) {
					all = false;
					break;
				}
			}
			// The kind with the most values present wins (a bubble also has x and y).
			if (all && (found == null || t.getNames().length > found.getNames().length)) {
				found = t;
			}
		}
		int numbers = 0;
		for (GProp<?> p : getProps()) {
			if (p.getPropValue() instanceof Number) {
				numbers++;
			}
		}
		return found != null && found.getNames().length == numbers ? found : null;
	}

	/**
	 * @return the value of the point, NO_VALUE when it has none.
	 */
	public GSeriesValue getValue() {
		SeriesType type = getSeriesType();
		if (type == null || type == SeriesType.NO_VALUE) {
			return NoValue.NO_VALUE;
		}
		String[] names = type.getNames();
		double[] values = new double[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = ((Number) getPropValue(names[i])).doubleValue();
		}
		return new GSeriesValue(type, values);
	}

	/**
	 * @return a deep copy.
	 */
	@Override
	public SeriesValue clone() {
		try {
			return (SeriesValue) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
