package com.zaltenex.prop.group;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

//-----------------------------------------------------------------------
//LayoutDataFormatter
//-----------------------------------------------------------------------

public class LayoutDataFormatter implements IGroupTextFormatter {

	//---------------------------------------------------------------------
	// getGroupText
	//---------------------------------------------------------------------

	@Override
	public String getGroupText(PropCnr[] pPropCnrs, ArrayList<PropertyEditorInfo> pPropEditorInfos, PropertyEditorInfo pPropEditorInfo, StringBuilder pTooltip, boolean[] pHtml) {
		String message = null;
		// Only the "layout" group is handled; any other group yields an error in the tooltip.
		if (pPropEditorInfo.group.equals("layout")) {
			IELayoutProp existingLayout = null;
			// All containers must implement IELayoutProp and share one concrete class; the first
			// mismatch stops the scan with a message.
			for (PropCnr propCnr : pPropCnrs) {
				Class<?> clazz = propCnr.getClass();
				if (!(propCnr instanceof IELayoutProp)) {
					message = "Group formatter includes a layout property that is not supported: "+clazz.getName();
					break;
				} else if (existingLayout==null)
					existingLayout = (IELayoutProp)propCnr;
				else if (!existingLayout.getClass().equals(clazz)) {
					message = "Different layouts";
					break;
				}
			}
			// Only delegate when all layout properties were accepted
			if (message==null) {
				// An empty array leaves existingLayout null and reports missing layout data.
				if (existingLayout==null)
					message = "Layout data missing";
				else
					return existingLayout.getGroupText(pPropCnrs, pTooltip, pHtml);
			}
		} else
			message = "Group formatter not for 'layout'";
		// Every error path shows the placeholder text and puts the reason in the tooltip.
		pTooltip.append(message);
		return "(see tooltip)";
	}

	//---------------------------------------------------------------------
	// format
	//---------------------------------------------------------------------

	/**
	 * Format an element string for the group text or tooltip.<br>
	 * Translate null values to "(n/a)" to indicate the prop is not set.<br>
	 * Translate PropHelper.MANY_VALUES to "(mult)" to indicate the presence of multiple different values.<br>
	 * All other values are converted with toString().
	 */
	public static String format(Object pPropValue) {
		// MANY_VALUES is compared by identity, so only that exact object maps to "(mult)".
		return pPropValue==null ? "(n/a)" : pPropValue==PropHelper.MANY_VALUES ? "(mult)" : pPropValue.toString();
	}

}
