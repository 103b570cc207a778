package com.zaltenex.prop.editor;

import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Mouse handling of the label of a {@link KStringPropEditor}: a click shows the context menu at the pointer, a
 * double click the text editor. The menu waits for the double-click time, so a double click shows
 * only the editor.
 */
class KStringPropEditorClosure extends MouseAdapter {

	private final KStringPropEditor editor;
	private int clicks;

	KStringPropEditorClosure(KStringPropEditor editor) {
		this.editor = editor;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Only the first mouse-up of a left click counts; the second mouse-up of a double click
		// has count 2 and is ignored.
		if (e.button != 1 || e.count != 1) {
			return;
		}
		// Each click gets its own number. A later click or double click raises clicks, so this
		// click's timer finds a different number and shows no menu.
		int click = ++clicks;
		Display display = e.display;
		display.timerExec(display.getDoubleClickTime(), () -> {
			if (click == clicks && !editor.isDisposed() && editor.menu != null) {
				SWTHelper.showPopupMenu(editor.menu);
			}
		});
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (e.button != 1) {
			return;
		}
		// Raising the counter cancels the menu of the first click, which is still waiting.
		clicks++;
		editor.showDialogBox(false);
	}
}
