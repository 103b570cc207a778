// Stand-in for swing2swt.layout.BorderLayout (the swing2swt library; no registry serves it).
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * AWT-style border layout for SWT: a child's layout data is one of the region names; north and south
 * take the full width at their preferred height, west and east the remaining height at their
 * preferred width, the center the rest. A child without a region is placed in the center.
 */
public class BorderLayout extends Layout {
	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String CENTER = "Center";

	private Control child(Composite composite, String region) {
		for (Control c : composite.getChildren()) {
			Object data = c.getLayoutData();
			if (region.equals(data) || (data == null && region == CENTER)) {
				return c;
			}
		}
		return null;
	}

	private static Point size(Control c, boolean flushCache) {
		return c == null ? new Point(0, 0) : c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Point n = size(child(composite, NORTH), flushCache), s = size(child(composite, SOUTH), flushCache);
		Point w = size(child(composite, WEST), flushCache), e = size(child(composite, EAST), flushCache);
		Point c = size(child(composite, CENTER), flushCache);
		int width = Math.max(Math.max(n.x, s.x), w.x + c.x + e.x);
		int height = n.y + s.y + Math.max(c.y, Math.max(w.y, e.y));
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		var area = composite.getClientArea();
		int top = area.y, bottom = area.y + area.height, left = area.x, right = area.x + area.width;
		Control n = child(composite, NORTH), s = child(composite, SOUTH), w = child(composite, WEST), e = child(composite, EAST);
		if (n != null) {
			int h = size(n, flushCache).y;
			n.setBounds(left, top, area.width, h);
			top += h;
		}
		if (s != null) {
			int h = size(s, flushCache).y;
			s.setBounds(left, bottom - h, area.width, h);
			bottom -= h;
		}
		if (w != null) {
			int wd = size(w, flushCache).x;
			w.setBounds(left, top, wd, Math.max(0, bottom - top));
			left += wd;
		}
		if (e != null) {
			int wd = size(e, flushCache).x;
			e.setBounds(right - wd, top, wd, Math.max(0, bottom - top));
			right -= wd;
		}
		Control c = child(composite, CENTER);
		if (c != null) {
			c.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
		}
	}
}
