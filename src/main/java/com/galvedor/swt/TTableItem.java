package com.galvedor.swt;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * TableItem that reports a zero-width image in the first column
 * and uses the whole cell bounds as text bounds of the first column.
 */
public class TTableItem extends TableItem {

	public TTableItem(Table parent, int style, int index) {
		super(parent, style, index);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public Rectangle getImageBounds(int index) {
		// The image width in the first column is reported as 0, so text layout does not reserve
		// room for an image.
		Rectangle bounds = super.getImageBounds(index);
		if (index == 0) {
			if (bounds.width > 0) {
				bounds.width = 0;
			}
		}
		return bounds;
	}

	@Override
	public Rectangle getTextBounds(int index) {
		if (index == 0) {
			// For the first column the full cell bounds count as text bounds.
			return super.getBounds(index);
		}
		return super.getTextBounds(index);
	}

}
