/*
 * Listens for viewer selection changes and ignores every event it receives.
 */
package com.zaltenex;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class SelectionHandler implements ISelectionChangedListener {

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
	}

}
