package com.zaltenex.server.monitor;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.ITooltipPropList;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Interface defining the methods provided on a monitor property container
 * which is used in the client for visual editing.
 * <p>
 * The interface includes default implementations for
 * {@linkplain IVirtualizedMonitorProp#getCNStyledText()} and
 * {@linkplain IVirtualizedMonitorProp#getPropertyEditorSetup()}. 
 */
public interface IVirtualizedMonitorProp extends IPropDesigner, ITooltipPropList 
{
	@Override VirtualizedMonitorDesignerProp getDesigner();
	/**
	 * Returning null means the designer falls back to the shared server monitor setup.
	 */
	default PropertyEditorSetup getPropertyEditorSetup() { return null; }
	
	/**
	 * The category value is passed to the designer unchanged and orders nodes against each other,
	 * e.g. sessions 2 and the server 100.
	 */
	int getCNCategory();
	Image getCNImage();
	String getCNText();
	
	/**
	 * Build the styled text for the node. By default this includes the descriptive text
	 * only. Subclasses must override if additional information is needed.
	 */
	default StyledString getCNStyledText() {
		String text = getCNText();
		// A null text yields a null styled text rather than an empty one.
		return text != null ? new StyledString(text) : null;
	}
	
	String getCNDescriptionType();
}
