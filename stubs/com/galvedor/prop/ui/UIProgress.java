// Stand-in for the runtime library type com.galvedor.prop.ui.UIProgress (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * A progress bar showing a value between 0 and its maximum.
 */
public class UIProgress extends UIComp implements IUIContextMenuOwner {

	/** Maximum value when none is set. */
	private static final double DEFAULT_MAXIMUM = 100;

	public UIProgress() {
		super();
	}

	public UIProgress(Atom name) {
		super(name);
	}

	/**
	 * @return the maximum value ("max").
	 */
	public double getMaximum() {
		return getPropValue("max") instanceof Number n ? n.doubleValue() : DEFAULT_MAXIMUM;
	}

	/**
	 * @return the value ("$value"), 0 when not set.
	 */
	public double getValueOrDefault() {
		return getPropValue("$value") instanceof Number n ? n.doubleValue() : 0;
	}
}
