/*
 * Callback that turns a container's property value into a tooltip line's text.
 */
package com.zaltenex.prop.tooltip;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

@FunctionalInterface
public interface ITooltipStringFormatter {

	String toString(PropCnr propCnr, GProp<?> pGProp, Object pPropValue);

}
