// Stand-in for swing2swt.layout.FlowLayout (the swing2swt library; no registry serves it).
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * AWT-style flow layout for SWT: children at their preferred size in rows, left to right, wrapped at
 * the container's width, each row aligned left (0), centered (1) or right (2), with 5 pixel gaps.
 */
public class FlowLayout extends Layout {
	private static final int GAP = 5;
	private final int align;

	public FlowLayout(int align) {
		this.align = align;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = GAP, height = 0;
		for (Control c : composite.getChildren()) {
			Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			width += p.x + GAP;
			height = Math.max(height, p.y);
		}
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height + 2 * GAP : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		var area = composite.getClientArea();
		Control[] children = composite.getChildren();
		int y = area.y + GAP, start = 0;
		while (start < children.length) {
			// Collect one row
			int end = start, rowWidth = 0, rowHeight = 0;
			while (end < children.length) {
				Point p = children[end].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				if (end > start && rowWidth + GAP + p.x > area.width - 2 * GAP) {
					break;
				}
				rowWidth += (end > start ? GAP : 0) + p.x;
				rowHeight = Math.max(rowHeight, p.y);
				end++;
			}
			int x = area.x + GAP;
			if (align == 1) {
				x = area.x + (area.width - rowWidth) / 2;
			} else if (align == 2) {
				x = area.x + area.width - GAP - rowWidth;
			}
			for (int i = start; i < end; i++) {
				Point p = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				children[i].setBounds(x, y + (rowHeight - p.y) / 2, p.x, p.y);
				x += p.x + GAP;
			}
			y += rowHeight + GAP;
			start = end;
		}
	}
}
