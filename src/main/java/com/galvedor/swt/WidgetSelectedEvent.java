/*
 * Single-method callback for a selection event, usable as a lambda target.
 */
package com.galvedor.swt;

import org.eclipse.swt.events.SelectionEvent;

@FunctionalInterface
public interface WidgetSelectedEvent {
	abstract void onEvent(SelectionEvent e);
}
