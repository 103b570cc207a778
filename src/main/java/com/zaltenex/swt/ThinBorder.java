/*
 * Paints a one-pixel Swing border: top and left edges in one color, bottom and right in another,
 * picked by the constructor's type. Insets are 1 vertically and the horizontal margin plus 2
 * sideways.
 */
package com.zaltenex.swt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Helper class for using swt-gray-single-line-borders on swing components.
 *
 */
public class ThinBorder extends AbstractBorder {
	private static final long serialVersionUID = 2638782567874752965L;

	public static final int RAISED = 0;
	public static final int LOWERED = 1;
	public static final int LINE = 2;

	private Color topLeftColor;
	private Color bottomRightColor;

	private int horzMargin;

	/**
	 * @param type One of RAISED, LOWERED or LINE
	 */
	public ThinBorder(int type) {
		switch (type) {
			case RAISED:
				topLeftColor = Color.white;
				bottomRightColor = Color.gray;
				break;
			case LOWERED:
				topLeftColor = Color.gray;
				bottomRightColor = Color.white;
				break;
			default:
				// LINE and any other unknown type give a flat gray outline.
				topLeftColor = bottomRightColor = Color.gray;
				break;
		}
	}

	/**
	 * Set margin to left and right.
	 *
	 * @param margin the horizontal margin
	 */
	public void setHorzMargin(int margin) {
		horzMargin = margin;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color oldColor = g.getColor();

		int h = height;
		int w = width;

		g.translate(x, y);

		g.setColor(topLeftColor);
		g.drawLine(0, 0, 0, h - 1);
		// The top row starts at x=1 since the left column already covers the corner pixel.
		g.drawLine(1, 0, w - 1, 0);

		g.setColor(bottomRightColor);
		g.drawLine(1, h - 1, w - 1, h - 1);
		// The right column runs from 1 to h-2, leaving both corners to the top and bottom rows.
		g.drawLine(w - 1, 1, w - 1, h - 2);

		g.translate(-x, -y);
		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Margin 3 gives 5 left and right.
		int margin = horzMargin + 2;
		return new Insets(1, margin, 1, margin);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = insets.right = horzMargin + 2;
		insets.bottom = insets.top = 1;

		return insets;
	}

}
