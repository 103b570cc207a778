package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class LineWidget extends Canvas {

	private final boolean horizontal;
	private final int firstLine;
	private final int secondLine;
	private int wishSize;

	/**
	 * Construct a line widget.
	 * <p>A line widget can be used to place at left, right, top or bottom of for example a composite.
	 *
	 * @param parent the parent for the line widget.
	 * @param horizontal if the line widget is horizontal.
	 * @param firstLine the first line type.
	 * @param secondLine the second line type.
	 */
	public LineWidget(Composite parent, boolean horizontal, int firstLine, int secondLine) {
		super(parent, SWT.NONE);

		this.horizontal = horizontal;
		this.firstLine = firstLine;
		this.secondLine = secondLine;

		ApplicationUI app = ApplicationUI.getInstance();

		final Color lightShadow = app.lightShadow;

		// Line type 0 selects the border colour, 1 the light shadow, and any other value the pale
		// line; a negative value means that line is not drawn.
		final Color firstColor = this.firstLine == 0 ? app.border : (this.firstLine == 1 ? lightShadow : app.paleLine);
		final Color secondColor = this.secondLine == 0 ? app.border : (this.secondLine == 1 ? lightShadow : app.paleLine);

		addListener(SWT.Paint, event -> {

			GC gc = event.gc;
			Point size = getSize();

			gc.setBackground(lightShadow);
			gc.fillRectangle(0, 0, size.x, size.y);

			// The second line is drawn one pixel further in when the first line exists.
			int offset = 0;
			if (horizontal) {
				if (this.firstLine >= 0) {
					gc.setForeground(firstColor);
					gc.drawLine(0, 0, size.x, 0);
					offset += 1;
				}
				if (this.secondLine >= 0) {
					gc.setForeground(secondColor);
					gc.drawLine(0, offset, size.x, offset);
				}
			} else {
				if (this.firstLine >= 0) {
					gc.setForeground(firstColor);
					gc.drawLine(0, 0, 0, size.y);
					offset += 1;
				}
				if (this.secondLine >= 0) {
					gc.setForeground(secondColor);
					gc.drawLine(offset, 0, offset, size.y);
				}
			}

		});

	}

	public void setWishSize(int wishSize) {
		this.wishSize = wishSize;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Thickness is one pixel per drawn line, so 0 to 2. The length is wishSize when positive,
		// otherwise the hint.
		int count = 0;
		if (firstLine >= 0) {
			count++;
		}
		if (secondLine >= 0) {
			count++;
		}

		if (horizontal) {
			return new Point(wishSize > 0 ? wishSize : wHint, count);
		} else {
			return new Point(count, wishSize > 0 ? wishSize : hHint);
		}
	}

}
