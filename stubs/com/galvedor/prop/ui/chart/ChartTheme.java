// Stand-in for the runtime library type com.galvedor.prop.ui.chart.ChartTheme (no registry serves it).
package com.galvedor.prop.ui.chart;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$theme": the prop holds the ordinal of the choice.
 */
public enum ChartTheme implements IPropCnrChoiceOption<ChartTheme> {
	Default, Gradient_Julie;

	@Override
	public String getPropName() {
		return "$theme";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
