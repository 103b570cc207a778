package com.zaltenex.server.monitor;

import com.zaltenex.prop.IPropDesigner;

import org.eclipse.swt.widgets.Composite;

/**
 * IVirtualizedMonitorPanelProvider defines an interface for an IVirtualizedMonitorProp providing
 * a panel part in the property view.
 * <p>
 * This interface provides default implementations, where 
 * {@linkplain #canShowPanelPart()} returns false and no panel part is shown.
 */
public interface IVirtualizedMonitorPanelProvider extends IPropDesigner 
{
	/**
	 * By default properties may be edited, but no panel part is offered.
	 */
	default boolean canEditProperties() { return true; }
	default boolean canShowPanelPart() { return false; }
	/**
	 * Does nothing by default; only called when canShowPanelPart returns true.
	 */
	default void showPanelPart(Composite panel) {}

}
