// Stand-in for the runtime library type com.galvedor.prop.ui.chart.plot2d.PlotString (no registry serves it).
package com.galvedor.prop.ui.chart.plot2d;

/**
 * String props of a plot, with the value used when the prop is not set.
 */
public enum PlotString {
	/** Name of the horizontal axis of the plot. */
	H_AXIS("$hAxis", "x"),
	/** Name of the vertical axis of the plot. */
	V_AXIS("$vAxis", "y");

	private final String propName;
	private final String defaultValue;

	PlotString(String propName, String defaultValue) {
		this.propName = propName;
		this.defaultValue = defaultValue;
	}

	public String getPropName() {
		return propName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
