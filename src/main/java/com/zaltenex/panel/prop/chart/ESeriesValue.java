/*
 * Extends SeriesValue for the designer: each data point gets its own ChartDesignerProp, which
 * clone rebinds to the copy, and its one-letter data keys are shown under readable names in the
 * property grid.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.ui.chart.series.GSeriesValue;
import com.galvedor.prop.ui.chart.series.SeriesValue;

import java.util.HashSet;

/**
 * <p>
 * <b>Extend support for properties of type <i>SeriesValue</i>.</b>
 * </p>
 */
public class ESeriesValue extends SeriesValue implements IChartProps, IPropDesigner {

	private ChartDesignerProp designer = new ChartDesignerProp(this);
	
	public ESeriesValue() {
		super();
	}

	public ESeriesValue(Atom name) {
		super(name);
	}
	
	public ESeriesValue(Atom name, GSeriesValue value) {
		super(name, value);
	}
	
	@Override
	public ChartDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public ESeriesValue clone() {
		ESeriesValue clone = (ESeriesValue) super.clone();
		clone.designer = new ChartDesignerProp(clone);
		return clone;
	}

	/**
	 * Empty and shared by every instance, so no property of a data point is excluded.
	 */
	private static final HashSet<String> excluded = new HashSet<String>(0);
	
	private static final IPropCnrChoiceOption<?>[] choices = new IPropCnrChoiceOption<?>[0];

	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { ESeriesValue.class };

	/**
	 * Turns the one-letter keys listed in ESeriesValue0 into display names, for example "h"
	 * becomes "High" and "o" becomes "Open"; any other name, including longer ones, is returned
	 * unchanged.
	 */
	@Override
	public String getRelaceName(String name) {
		switch (name) {
		case "v":
			return "Value";
		case "x":
			return "X";
		case "y":
			return "Y";
		case "s":
			return "Size";
		case "h":
			return "High";
		case "l":
			return "Low";
		case "c":
			return "Close";
		case "o":
			return "Open";
		case "m":
			return "Mid";
		default:
			return name;
		}
	}

	@Override
	public HashSet<String> getExcluded() {
		return excluded;
	}
	
	@Override
	public IPropCnrChoiceOption<?>[] getChoices() {
		return choices;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}
	
}
