// Stand-in for the runtime library type com.galvedor.prop.ui.chart.plot2d.PlotRadialGradient (no registry serves it).
package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$radGrad": the prop holds the ordinal of the choice.
 */
public enum PlotRadialGradient implements IPropCnrChoiceOption<PlotRadialGradient> {
	NATIVE, LINEAR, FAN;

	@Override
	public String getPropName() {
		return "$radGrad";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
