/*
 * Binds one integer preference to a label and a spinner bounded by minimum and maximum. It loads
 * the stored value on creation and stores the spinner value on apply.
 */
package com.zaltenex.clientpref;

import com.zaltenex.Preference;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class IntPref implements IClientPref {
	private final String key;
	private final String label;
	private final int minimum;
	private final int maximum;
	private Spinner spinner;


	public IntPref(String key, String label, int minimum, int maximum) {
		this.key = key;
		this.label = label;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	@Override
	public void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager) {
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 20;

		Label label = new Label(parent, SWT.NONE);
		label.setText(this.label);
		label.setLayoutData(layoutData);

		spinner = new Spinner(parent, SWT.BORDER);
		// The bounds are set before loadValue, so the loaded value meets the final range. SWT
		// adjusts an out-of-range selection to fit, so a stored 150 with a maximum of 100 shows as
		// 100.
		spinner.setMinimum(minimum);
		spinner.setMaximum(maximum);
		spinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		loadValue(propCnr.getPropValue(key));
	}

	@Override
	public void setDefaults() {
		loadValue(Preference.getDefaultPanelValue(key));
	}

	private void loadValue(final Object propValue) {
		// A non-Integer or missing value loads as 0, which the spinner raises to any higher
		// minimum, such as 3.
		int value = propValue instanceof Integer? (Integer)propValue : 0;
		spinner.setSelection(value);
	}

	@Override
	public String apply(PropCnr propCnr) {
		propCnr.setInt(key, spinner.getSelection());
		return null;
	}
}
