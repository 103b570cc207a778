// Stand-in for the runtime library type com.galvedor.prop.ui.chart.axis2d.AxisFixLower (no registry serves it).
package com.galvedor.prop.ui.chart.axis2d;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$fixLower": the prop holds the ordinal of the choice.
 */
public enum AxisFixLower implements IPropCnrChoiceOption<AxisFixLower> {
	NONE, MAJOR, MINOR, MICRO;

	@Override
	public String getPropName() {
		return "$fixLower";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
