/*
 * Lays out one property row's child controls from left to right. The first child is a leading cell
 * of fixed width. The second is a name cell that runs up to the editor's vertical divider. The
 * third is a button just right of the divider, and an optional fourth edit field fills the
 * remaining width, with an optional fifth square slot at the far right. Row height comes from the
 * attached MultiPropEditor's edit area when one has been set, and otherwise from a fixed value.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Custom layout manager for the composite in each property row.
 */
class PropRowLayout extends Layout {
	private final PropertyEditor editor;
	private final boolean indented;
	private final int rowHeight;
	private final int indentWidth;
	private MultiPropEditor multiPropEditor;

	/**
	 * Create new PropRowLayout.
	 */
	PropRowLayout(final PropertyEditor editor, final boolean indented) {
		this.editor = editor;
		this.indented = indented;

		final var appUI = ApplicationUI.getInstance();

		this.rowHeight = appUI.cyProperty();
		this.indentWidth = appUI.cx(4);
	}

	void setMultiPropEditor(final MultiPropEditor multiPropEditor) {
		this.multiPropEditor = multiPropEditor;
	}

	@Override
	protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
		var x = 0;
		final int y;

		if (this.multiPropEditor != null)
			y = this.multiPropEditor.getEditAreaHeight();
		else
			y = this.editor.propertyRowHeight;

		// Preferred width is the sum of every child's preferred width at the chosen height; the
		// height is not summed.
		for (final Control child : composite.getChildren())
			x += child.computeSize(-1, y).x;

		return new Point(x, y);
	}

	@Override
	protected void layout(final Composite composite, final boolean flushCache) {
		final var children = composite.getChildren();
		final var clientArea = composite.getClientArea();
		final var cx = clientArea.width;

		final int y;

		if (this.multiPropEditor != null)
			y = this.multiPropEditor.getEditAreaHeight();
		else
			y = this.rowHeight;

		final var verticalDivider = this.editor.verticalDivider;
		final var childCount = children.length;

		// The leading cell is one row height wide, and unindented rows add indentWidth to it. For
		// example, with rowHeight 20 and indentWidth 8, nameX is 28 for an unindented row and 20
		// for an indented one.
		var nameX = this.rowHeight;

		if (!this.indented)
			nameX += this.indentWidth;

		children[0].setBounds(0, 0, nameX, y);
		// Clamped to 0 so that a divider left of nameX gives an empty name cell rather than a
		// negative width.
		children[1].setBounds(nameX, 0, Math.max(verticalDivider - nameX, 0), y);

		final var buttonWidth = this.rowHeight + 2;

		children[2].setBounds(verticalDivider, 0, buttonWidth, y);

		// At least three children are assumed. With cx 300, divider 120 and rowHeight 20, the
		// button is 22 wide. A fifth child reserves 20, so the edit field gets 300-120-22-20=138
		// and the fifth child starts at 280.
		if (childCount >= 4) {
			final var extraWidth = (childCount == 5) ? this.rowHeight : 0;
			final var editWidth = Math.max(cx - verticalDivider - buttonWidth - extraWidth, 0);

			children[3].setBounds(verticalDivider + buttonWidth, 0, editWidth, y);

			if (childCount == 5)
				children[4].setBounds(verticalDivider + buttonWidth + editWidth, 0, this.rowHeight, y);
		}
	}
}
