/*
 * Designer for EUIChart that sorts by category index, putting Styles containers in category 0 and
 * everything else in 1.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.panel.prop.UICompDesignerProp;
import com.galvedor.prop.Styles;

public class UIChartDesignerProp extends UICompDesignerProp {
	
	public UIChartDesignerProp(EUIChart pc) {
		super(pc);
	}

	@Override
	public boolean doSortIndexOnCategories() {
		return true;
	}

	@Override
	public int getCNCategory() {
		return (propertyContainer instanceof Styles) ? 0 : 1;
	}
	
}
