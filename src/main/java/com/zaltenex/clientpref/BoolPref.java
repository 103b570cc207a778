/*
 * Binds one boolean preference to a check box that spans both columns of the parent grid.
 * createContents builds the box and loads the stored value, setDefaults reloads the panel default,
 * and apply writes the current selection back.
 */
package com.zaltenex.clientpref;

import com.zaltenex.Preference;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BoolPref implements IClientPref {
	private final String key;
	private final String label;
	private Button checkBox;

	public BoolPref(String key, String label) {
		this.key = key;
		this.label = label;
	}

	@Override
	public void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager) {
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		layoutData.horizontalIndent = 20;

		checkBox = new Button(parent, SWT.CHECK);
		checkBox.setText(label);
		checkBox.setLayoutData(layoutData);

		loadValue(propCnr.getPropValue(key));
	}

	@Override
	public void setDefaults() {
		loadValue(Preference.getDefaultPanelValue(key));
	}

	private void loadValue(final Object propValue) {
		// Any non-Boolean value, including null for a missing key, leaves the box unchecked.
		boolean checked = propValue instanceof Boolean? (Boolean)propValue : false;
		checkBox.setSelection(checked);
	}

	@Override
	public String apply(PropCnr propCnr) {
		propCnr.setBool(key, checkBox.getSelection());
		// Null tells the caller the write succeeded.
		return null;
	}
}
