/*
 * Extends Series for the designer: each series gets its own ChartDesignerProp, ESeriesValue is its
 * only allowed child type, and verification adds a check that all data points in the series share
 * one value type.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.ui.chart.series.SeriesType;
import com.galvedor.prop.ui.chart.series.SeriesValue;

import java.util.HashSet;

/**
 * <p>
 * <b>Extend support for properties of type <i>Series</i>.</b>
 * </p>
 */
public class ESeries extends Series implements IChartProps, IPropDesigner {

	private ChartDesignerProp designer = new ChartDesignerProp(this);
	
	private static final HashSet<String> excluded = new HashSet<String>(0);
	
	private static final IPropCnrChoiceOption<?>[] choices = new IPropCnrChoiceOption<?>[0];

	private static final Class<?>[] possibleChildren = new Class<?>[] {ESeriesValue.class};
	
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { ESeries.class };

	public ESeries() {
		super();
	}

	public ESeries(Atom name) {
		super(name);
	}
	
	@Override
	public ChartDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public ESeries clone() {
		ESeries clone = (ESeries) super.clone();
		// The copy gets a new designer bound to the copy itself, so edits to the clone do not go
		// through a designer tied to the original.
		clone.designer = new ChartDesignerProp(clone);
		return clone;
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
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public boolean verify(PropVerification ctx) {
		if (!super.verify(ctx)) {
			return false;
		}
		// The first data point whose type is neither null nor NO_VALUE fixes the reference type,
		// and later points are compared with it; for types A, NO_VALUE, B the point at index 2 is
		// reported.
		SeriesType reference = null;
		int index = 0;
		for (GProp child : getProps()) {
			if (child instanceof SeriesValue) {
				SeriesValue sv = (SeriesValue) child;
				SeriesType seriesType = sv.getSeriesType();
				if (seriesType == null) {
					ctx.add(new PropVerificationError("value" + index, PropVerificationError.Severity.ERROR, "Value", child, "Null value"));
				} else if (seriesType != SeriesType.NO_VALUE) {
					if (reference == null) {
						reference = seriesType;
					} else if (seriesType != reference) {
						ctx.add(new PropVerificationError("value" + index, PropVerificationError.Severity.ERROR, "Value type", child, "Data point at index " + index + ": different type " + seriesType + " from series " + reference));
					}
				}
				// Counts every SeriesValue child, including null and NO_VALUE ones, so error keys
				// and messages match the point's position among the values.
				index++;
			}
		}
		// Mismatches are only recorded in ctx; false comes back only when the inherited check
		// fails.
		return true;
	}

}
