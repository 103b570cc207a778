// Stand-in for the runtime library type com.galvedor.prop.ui.chart.axis2d.AxisTitleOrientation (no registry serves it).
package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$titleOrientation": the prop holds the ordinal of the choice.
 */
public enum AxisTitleOrientation implements IPropCnrChoiceOption<AxisTitleOrientation> {
	AXIS, AWAY;

	@Override
	public String getPropName() {
		return "$titleOrientation";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
