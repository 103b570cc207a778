/*
 * Supplies the editor configuration for one data point, listing nine value slots.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class ESeriesValue0 implements IPropCnrEditorProperties {

	private static final Object[] propNames = new Object[] { 
			"v=seriesData$v"
			,"x=seriesData$x"
			,"y=seriesData$y"
			,"s=seriesData$s"
			,"o=seriesData$o"
			,"h=seriesData$h"
			,"m=seriesData$m"
			,"l=seriesData$l"
			,"c=seriesData$c"
	};
			
	/**
	 * Each entry pairs a one-letter name before '=' with a seriesData key after it; no tag is
	 * passed here, unlike the plot and series lists.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,  propNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr pc) {
		return editProperties;
	}

}
