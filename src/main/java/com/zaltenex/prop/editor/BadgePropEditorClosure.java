package com.zaltenex.prop.editor;

import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Mouse handling of the badge label of a {@link BadgePropEditor}: a click shows the context menu at the pointer, a
 * double click does what a double click on the editor does (the referenced property, else the text
 * editor). The menu waits for the double-click time, so a double click does not show it.
 */
class BadgePropEditorClosure extends MouseAdapter {

	private final BadgePropEditor editor;
	private int clicks;

	BadgePropEditorClosure(BadgePropEditor editor) {
		this.editor = editor;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// A count of 2 is the second release of a double click, which must not start another menu
		// timer.
		if (e.button != 1 || e.count != 1) {
			return;
		}
		// Each single click gets a number; the timer shows the menu only if no later click or
		// double click has changed the count in the meantime.
		int click = ++clicks;
		Display display = e.display;
		display.timerExec(display.getDoubleClickTime(), () -> {
			// The editor may be disposed or lose its menu during the delay.
			if (click == clicks && !editor.isDisposed() && editor.contextMenu != null) {
				SWTHelper.showPopupMenu(editor.contextMenu);
			}
		});
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (e.button != 1) {
			return;
		}
		// Invalidates the pending timer of the first click, so a double click shows no menu.
		clicks++;
		Event event = new Event();
		event.widget = e.widget;
		event.display = e.display;
		event.x = e.x;
		event.y = e.y;
		event.button = e.button;
		event.stateMask = e.stateMask;
		event.count = e.count;
		event.doit = true;
		editor.onDoubleClick(event);
	}
}
