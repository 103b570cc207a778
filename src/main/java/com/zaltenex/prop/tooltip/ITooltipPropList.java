/*
 * Supplies a container's tooltip items; wouldAddTooltipInfo is true if any item would create a
 * label-and-value line, and a null list counts as none.
 */
package com.zaltenex.prop.tooltip;

import com.galvedor.prop.PropCnr;

import java.util.List;

public interface ITooltipPropList {

	List<TooltipItem> getTooltipPropertyList();

	public default boolean wouldAddTooltipInfo(PropCnr pPropCnr) {
		List<TooltipItem> lTooltipFormatterList = getTooltipPropertyList();
		if (lTooltipFormatterList != null) {
			for (TooltipItem lTooltipFormatter : lTooltipFormatterList) {
				if (lTooltipFormatter.wouldCreateLine(pPropCnr))
					return true;
			}
		}
		return false;
	}

}
