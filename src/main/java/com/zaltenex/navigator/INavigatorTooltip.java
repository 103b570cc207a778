package com.zaltenex.navigator;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * To be implemented by elements which use their own tooltip presentation in the navigator.
 *
 */
public interface INavigatorTooltip {

// CNToolTip
	/**
	 * Whether a tooltip is available for the cell.
	 */
	public boolean hasCNToolTip(ViewerCell aCell);

	/**
	 * Create the tooltip contents for the cell.
	 */
	public Composite createCNToolTip(Event anEvent, ViewerCell aCell, Composite aParent);
}
