/*
 * Supplies the property-editor configuration for a series: its hidden flag, its plot and its
 * drawing and marker settings, wrapped once in a shared PropCnrEditorProperties tagged "series".
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class ESeries0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] { 
			"$", "$hidden"
			,"$plot"
			,"$font", "$fontColor", "$stroke", "$outline", "$shadow",
			"$fill", "$markers", "$markerFont", "$markerFontColor",
			"$markerStroke", "$markerOutline", "$markerFill", "$markerShadow",
		};
			
	/**
	 * The same instance is returned whatever container is passed.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,  propNames, "series");

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr pc) {
		return editProperties;
	}

}
