/*
 * Declares a callback that builds a group's summary text from its property containers and may
 * append text to the given tooltip buffer.
 */
package com.zaltenex.prop.group;

import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public interface IGroupTextFormatter {

	String getGroupText(PropCnr[] PropCnrs, ArrayList<PropertyEditorInfo> lPropEditorInfos, PropertyEditorInfo pPropEditorInfo, StringBuilder lTooltip, boolean[] pHtml);

}
