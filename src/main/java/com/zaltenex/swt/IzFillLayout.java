package com.zaltenex.swt;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out the children one over the other, each filling the client area, like a FillLayout of a
 * single child, at the largest preferred size of the children limited to maxWidth and maxHeight.
 */
public class IzFillLayout extends Layout {

	/** Largest width of the laid out composite; 0 or less for no limit. */
	public int maxWidth;
	/** Largest height of the laid out composite; 0 or less for no limit. */
	public int maxHeight;

	/** The layout data of a child: its preferred size, computed once per width hint. */
	private static final class FillData {
		/**
		 * SWT.DEFAULT is -1, so -2 matches no hint and the first call always computes.
		 */
		int wHint = -2;
		Point size;
	}

	/** Gives the child the layout data of this layout. */
	public void setFillLayoutData(Control child) {
		// Layout data of another type is replaced; existing FillData is kept.
		if (!(child.getLayoutData() instanceof FillData)) {
			child.setLayoutData(new FillData());
		}
	}

	private Point childSize(Control child, int wHint, int hHint, boolean flushCache) {
		Object data = child.getLayoutData();
		// Only sizes with a free height are cached; any other height hint is computed every time.
		if (data instanceof FillData fill && hHint == -1) {
			// A flush or a different width hint recomputes the cached size.
			if (flushCache || fill.size == null || fill.wHint != wHint) {
				fill.size = child.computeSize(wHint, hHint, flushCache);
				fill.wHint = wHint;
			}
			return fill.size;
		}
		return child.computeSize(wHint, hHint, flushCache);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		// The limit is the width hint if given, else maxWidth, else none (-1).
		int limitW = wHint >= 0 ? wHint : maxWidth > 0 ? maxWidth : -1;
		int width = 0;
		int height = 0;
		for (Control child : composite.getChildren()) {
			Point size = childSize(child, -1, -1, flushCache);
			if (limitW > 0 && size.x > limitW) {
				// A child wider than the limit is asked again at the limit width, so content that
				// wraps can grow taller. A child 500 wide under a limit of 300 is measured at 300.
				size = childSize(child, limitW, -1, flushCache);
			}
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		if (maxWidth > 0) {
			width = Math.min(width, maxWidth);
		}
		if (maxHeight > 0) {
			height = Math.min(height, maxHeight);
		}
		// Explicit hints win over the children's sizes and over the maxima.
		if (wHint >= 0) {
			width = wHint;
		}
		if (hHint >= 0) {
			height = hHint;
		}
		return new Point(width, height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		for (Control child : composite.getChildren()) {
			// Every child gets the whole client area, so the children overlap.
			child.setBounds(area);
		}
	}

	@Override
	protected boolean flushCache(Control control) {
		Object data = control.getLayoutData();
		if (data instanceof FillData fill) {
			// Dropping the size alone forces the next childSize call to recompute.
			fill.size = null;
		}
		return true;
	}
}
