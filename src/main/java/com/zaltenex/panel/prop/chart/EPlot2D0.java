/*
 * Supplies the property-editor configuration for a chart plot: a fixed list of property keys,
 * covering general drawing settings, Plot2D options, grid lines and fills, is wrapped once in a
 * shared PropCnrEditorProperties tagged "plot".
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EPlot2D0 implements IPropCnrEditorProperties {

	private static final Object[] plotKeys = new Object[] { 
			"$", "$type"
			,"$labels", "$lines", "$ticks", "$areas", "$markers", "$animate",
			"$font", "$fontColor", "$stroke", "$outline", "$shadow",
			"$fill", "$tension", "$hAxis", "$vAxis",

			// Plot2D Options
			"$htmlLabels", "$omitLabels", "$fixed", "$precision", "$interpolate",
			"$minBarSize", "$maxBarSize", "$labelOffset",
			"$fanSize", "$radius",
			"$startAngle", "$radGrad",
			"$gap", "$markerFont", "$markerFontColor",
			"$markerStroke", "$markerOutline", "$markerFill", "$markerShadow",
		
			"$enableCache",
			"$hMajorLines", "$majorHLine", "$hMinorLines", "$minorHLine",
			"$vMajorLines", "$majorVLine", "$vMinorLines", "$minorVLine",
			"$hStripes", "$vStripes",

			"$renderOnAxis",
			"$hFill", "$hAlternateFill",
			"$vFill", "$vAlternateFill"
			};

	/**
	 * Built once when the class loads and returned for every container, since getEditProperties
	 * ignores its argument; adding or removing a key in plotKeys changes the editor for all plots.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, plotKeys, "plot");

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr pc) {
		return editProperties;
	}
}
