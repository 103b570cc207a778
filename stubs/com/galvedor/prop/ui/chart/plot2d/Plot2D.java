// Stand-in for the runtime library type com.galvedor.prop.ui.chart.plot2d.Plot2D (no registry serves it).
package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.chart.UIChart;

/**
 * A plot of a chart: draws the series on two axes of the chart.
 */
public class Plot2D extends PropCnr {

	/** Name of the default plot of a chart. */
	public static final Atom DEFAULT = Atom.get("default");

	public Plot2D() {
	}

	public Plot2D(Atom atom) {
		super(atom);
	}

	/**
	 * @return the chart of the plot, or null.
	 */
	public UIChart getChart() {
		return getParent() instanceof UIChart c ? c : null;
	}

	/**
	 * @return the name of the plot.
	 */
	public String getName() {
		return getPropName();
	}

	/**
	 * @return a deep copy.
	 */
	@Override
	public Plot2D clone() {
		try {
			return (Plot2D) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
