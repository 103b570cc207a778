// Stand-in for the runtime library type com.galvedor.prop.ui.chart.plot2d.PlotLabelStyle (no registry serves it).
package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$labelStyle": the prop holds the ordinal of the choice.
 */
public enum PlotLabelStyle implements IPropCnrChoiceOption<PlotLabelStyle> {
	DEFAULT, COLUMNS;

	@Override
	public String getPropName() {
		return "$labelStyle";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
