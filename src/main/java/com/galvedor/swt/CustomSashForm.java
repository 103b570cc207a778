package com.galvedor.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

/**
 * A sash form of two parts that can bring back a part the user has collapsed (dragged down to
 * almost nothing, or maximized the other part), and that gives weights fit for saving.
 */
public class CustomSashForm extends SashForm {

	/** A part below this share of the total weight counts as collapsed. */
	private static final int MINIMUM_PERCENT = 5;

	/** The weights last set, restored when a collapsed part is brought back. */
	private int[] restoreWeights;

	public CustomSashForm(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void setWeights(int... weights) {
		// SashForm checks the weights first, so weights it rejects are never kept.
		super.setWeights(weights);
		// Only a layout with both parts open is kept. Any count of weights other than two never
		// counts as collapsed, so such weights are always kept.
		if (!isCollapsed(weights, 0) && !isCollapsed(weights, 1)) {
			restoreWeights = weights.clone();
		}
	}

	/** Makes the first part visible if it is collapsed. */
	public void setFirstSashVisible() {
		showPart(0);
	}

	/** Makes the second part visible if it is collapsed. */
	public void setSecondSashVisible() {
		showPart(1);
	}

	private Control[] getParts() {
		// The children include the Sash controls between the parts. They are skipped so that index
		// 0 and 1 name the parts.
		Control[] children = getChildren();
		int count = 0;
		for (Control child : children) {
			if (!(child instanceof Sash)) {
				count++;
			}
		}
		Control[] parts = new Control[count];
		int i = 0;
		for (Control child : children) {
			if (!(child instanceof Sash)) {
				parts[i++] = child;
			}
		}
		return parts;
	}

	private void showPart(int index) {
		Control[] parts = getParts();
		if (index >= parts.length) {
			return;
		}
		Control maximized = getMaximizedControl();
		// A maximized part is left as it is when it is the one to show.
		if (maximized != null && maximized != parts[index]) {
			setMaximizedControl(null);
		}
		int[] weights = getWeights();
		if (weights.length == 2 && isCollapsed(weights, index)) {
			// Without earlier weights the parts share the space evenly.
			super.setWeights(restoreWeights != null ? restoreWeights : new int[] { 1, 1 });
		}
	}

	private static boolean isCollapsed(int[] weights, int index) {
		if (weights.length != 2) {
			return false;
		}
		// The sum is a long so large weights cannot overflow. Example: {3, 97} is collapsed, as
		// 300 < 500; {5, 95} is not, as 500 < 500 fails.
		long total = (long) weights[0] + weights[1];
		return total > 0 && weights[index] * 100L < total * MINIMUM_PERCENT;
	}

	/**
	 * The weights to save: the current ones, or those the parts had before one of them was
	 * collapsed or the other maximized.
	 */
	public int[] getWeightsForSave() {
		int[] weights = getWeights();
		if (getMaximizedControl() != null || isCollapsed(weights, 0) || isCollapsed(weights, 1)) {
			// This is a copy, so the caller cannot change the kept weights.
			return restoreWeights != null ? restoreWeights.clone() : new int[] { 1, 1 };
		}
		return weights;
	}
}
