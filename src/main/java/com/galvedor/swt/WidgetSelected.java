/*
 * Adapts one WidgetSelectedEvent handler to SelectionListener: widgetSelected forwards the event
 * to it, and default selection does nothing.
 */
package com.galvedor.swt;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class WidgetSelected implements SelectionListener {
	private final WidgetSelectedEvent handler;
	
	public WidgetSelected(WidgetSelectedEvent handler) {
		this.handler = handler;
	}
	
	@Override
  public void widgetSelected(SelectionEvent evt) {
		handler.onEvent(evt);
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent evt) {
		
	}
}
