// Stand-in for the runtime library type com.galvedor.prop.ui.chart.plot2d.PlotType (no registry serves it).
package com.galvedor.prop.ui.chart.plot2d;

import com.galvedor.prop.IPropCnrChoiceOption;

/**
 * Choice of the chart prop "$type": the prop holds the ordinal of the choice.
 */
public enum PlotType implements IPropCnrChoiceOption<PlotType> {
	DEFAULT, LINES, AREAS, MARKERS, MARKERS_ONLY, STACKED_LINES, STACKED_AREAS, COLUMNS, BARS, CLUSTERED_COLUMNS, CLUSTERED_BARS, STACKED_COLUMNS, STACKED_BARS, PIE, BUBBLE, CANDLESTICKS, OHLC, SPIDER;

	@Override
	public String getPropName() {
		return "$type";
	}

	/**
	 * @return the choice stored as that value, or null.
	 */
	public IPropCnrChoiceOption<?> getChoice(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
