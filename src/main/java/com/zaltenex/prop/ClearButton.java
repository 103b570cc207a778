/*
 * Square clear icon, one property row high, placed by hand in a composite with no layout. Hovering
 * swaps the image, and a mouse release inside the button calls onClear on the given callback.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ClearButton extends Composite {
	private final int size;

	private final IZ_Label clear;

	public ClearButton(final Composite parent, boolean bgset, final IClearButton argel) {
		super(parent, 0);
		setLayout(null);
		size = ApplicationUI.getInstance().cyProperty();

		clear = new IZ_Label(this, 0);
		clear.setBounds(0, 0, size, size);
		clear.setImage(ApplicationUI.getInstance().imageClear);
		clear.setToolTipText("Clear");
		if (bgset)
			clear.setBackground(ApplicationUI.getInstance().entryFieldBackground);
		clear.addListener(SWT.MouseUp, ev -> {
			// A release outside the button cancels the clear; label coordinates match the client
			// area because the label sits at 0,0.
			if (getClientArea().contains(ev.x, ev.y))
				argel.onClear();
		});

		clear.addListener(SWT.MouseEnter, ev -> clear.setImage(
				ApplicationUI.getInstance().imageClearHover));
		clear.addListener(SWT.MouseExit, ev -> clear.setImage(
				ApplicationUI.getInstance().imageClear));
	}

	@Override
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		return new Point(size, size);
	}
}
