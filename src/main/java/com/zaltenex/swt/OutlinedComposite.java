package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import swing2swt.layout.BorderLayout;

public class OutlinedComposite extends Composite {

	/**
	 * Constructor for OutlinedComposite.
	 *
	 * @param parent the parent
	 */
	public OutlinedComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new BorderLayout());
	}

	/**
	 * location must be SWT.TOP, LEFT, RIGHT or BOTTOM, otherwise IllegalArgumentException is
	 * thrown. TOP and BOTTOM give horizontal lines.
	 */
	public void addLine(int location, int firstLine, int secondLine) {
		String whereinLayout;
		boolean horizontal = false;

		switch (location) {

		case SWT.TOP:
			whereinLayout = BorderLayout.NORTH;
			horizontal = true;
			break;

		case SWT.LEFT:
			whereinLayout = BorderLayout.WEST;
			break;

		case SWT.RIGHT:
			whereinLayout = BorderLayout.EAST;
			break;

		case SWT.BOTTOM:
			whereinLayout = BorderLayout.SOUTH;
			horizontal = true;
			break;

		default:
			throw new IllegalArgumentException("location is invalid: " + location);
		}

		LineWidget w = new LineWidget(this, horizontal, firstLine, secondLine);
		w.setLayoutData(whereinLayout);

	}

	public Composite createCenterArea() {

		Composite cc = new Composite(this, SWT.NONE);
		cc.setLayoutData(BorderLayout.CENTER);

		return cc;
	}

	public void setCenterArea(Control c) {
		c.setLayoutData(BorderLayout.CENTER);
	}

	/**
	 * Defines the first child as the center area. A shortcut for constructing with the center part first and the border lines later.
	 */
	public void setFirstChildAsCenterArea() {
		// Throws if there are no children, so the center control must be created before calling
		// this.
		Control child = getChildren()[0];
		child.setLayoutData(BorderLayout.CENTER);
	}
}
