// Stand-in for the runtime library type com.galvedor.prop.ui.chart.axis2d.Axis2D (no registry serves it).
package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * An axis of a chart, named by its atom (a plot names its axes, "x" and "y" by default).
 */
public class Axis2D extends PropCnr {

	public Axis2D() {
	}

	public Axis2D(Atom atom) {
		super(atom);
	}

	/**
	 * @return the value of the option (false when not set).
	 */
	public boolean get(AxisOption option) {
		return getBool(option.getPropName(), false);
	}

	public void set(AxisOption option, boolean value) {
		setBool(option.getPropName(), value);
	}

	/**
	 * @return a deep copy.
	 */
	@Override
	public Axis2D clone() {
		try {
			return (Axis2D) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
	}

}
