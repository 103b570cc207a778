// Stand-in for the runtime library type com.galvedor.prop.ui.chart.axis2d.AxisOption (no registry serves it).
package com.galvedor.prop.ui.chart.axis2d;

/**
 * Boolean options of an axis.
 */
public enum AxisOption {
	/** The axis is vertical (otherwise horizontal). */
	VERTICAL("$vertical");

	private final String propName;

	AxisOption(String propName) {
		this.propName = propName;
	}

	public String getPropName() {
		return propName;
	}
}
