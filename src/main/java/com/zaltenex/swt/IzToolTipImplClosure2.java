/*
 * Sizes an HTML tooltip once its page has loaded. The browser is laid out at a fixed width, the
 * page's scroll height is read by script and capped, and that size goes to the GridData, the
 * caller's computedSize array and the browser. The shell's pending count under IzToolTipImpl.KEY
 * is lowered, and the shell is refitted later.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Sizes the browser of an HTML tooltip once its page has loaded: the page is measured at the
 * tooltip's width, the browser is shown at that size (limited to the largest tooltip size) and
 * the tooltip shell is fitted to it.
 */
class IzToolTipImplClosure2 implements ProgressListener {

	private final Browser browser;
	private final Display display;
	private final int width;
	private final int maxHeight;
	private final GridData data;
	private final Point[] computedSize;
	private final Shell shell;
	private boolean done;

	IzToolTipImplClosure2(Browser browser, Display display, ApplicationUI appUi, int minimumWidth, GridData data,
			Point[] computedSize, Shell shell) {
		this.browser = browser;
		this.display = display;
		int maxWidth = appUi.cx(800);
		// The width is minimumWidth capped by appUi.cx(800), and the same cap bounds the height.
		this.width = Math.min(maxWidth, minimumWidth);
		this.maxHeight = maxWidth;
		this.data = data;
		this.computedSize = computedSize;
		this.shell = shell;
	}

	@Override
	public void changed(ProgressEvent event) {
	}

	@Override
	public void completed(ProgressEvent event) {
		// Only the first completion sizes the tooltip; later completions and a disposed browser
		// are ignored.
		if (done || browser.isDisposed()) {
			return;
		}
		done = true;
		// Setting the width before measuring makes the page wrap at the tooltip width, so the
		// scroll height read next fits that width.
		browser.setSize(width, browser.getSize().y);
		int height = data.minimumHeight > 0 ? data.minimumHeight : browser.getSize().y;
		Object measured = browser.evaluate(
			"return Math.max(document.documentElement.scrollHeight, document.body ? document.body.scrollHeight : 0);");
		// A missing or non-positive result keeps the fallback height; for example, a scrollHeight
		// of 1200 with a cap of 800 gives 800.
		if (measured instanceof Number number && number.intValue() > 0) {
			height = Math.min(maxHeight, number.intValue());
		}
		data.exclude = false;
		data.widthHint = width;
		data.heightHint = height;
		computedSize[0] = new Point(width, height);
		browser.setSize(width, height);
		browser.setVisible(true);

		if (!shell.isDisposed()) {
			Integer count = (Integer) shell.getData(IzToolTipImpl.KEY);
			int left = count != null ? count.intValue() - 1 : 0;
			// The count drops by one and is removed at zero, so 2 becomes 1 and 1 becomes null.
			shell.setData(IzToolTipImpl.KEY, left > 0 ? Integer.valueOf(left) : null);
			display.asyncExec(() -> {
				if (!shell.isDisposed()) {
					shell.setSize(shell.computeSize(-1, -1, true));
					shell.layout(true, true);
				}
			});
		}
	}
}
