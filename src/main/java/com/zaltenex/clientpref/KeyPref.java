/*
 * Binds a toggle-key preference to an enable check box plus a three-column row of Shift, Ctrl and
 * Alt check boxes, and packs their states into one int flag word. The modifier boxes are enabled
 * only while the enable box is checked. updateModifierEnabled keeps that in step both on user
 * clicks and after every load. createContents must run before loadValue or apply, since both read
 * the buttons it creates.
 */
package com.zaltenex.clientpref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.Preference;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class KeyPref implements IClientPref {
	private final String key;
	private final String label;
	private Button enableCheck;
	private Button shiftCheck;
	private Button ctrlCheck;
	private Button altCheck;

	public KeyPref(String key, String label) {
		this.key = key;
		this.label = label;
	}

	@Override
	public void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager) {
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 20;

		enableCheck = new Button(parent, SWT.CHECK);
		enableCheck.setText(label);
		enableCheck.setLayoutData(layoutData);
		// Re-syncs modifier enablement on each user click of the enable box.
		enableCheck.addListener(SWT.Selection, event -> updateModifierEnabled());

		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		int marginRight = ApplicationUI.getInstance().s10();
		// The same value is reused below as the indent between the modifier boxes, so the outer
		// margin and the gaps match.
		layout.marginRight = marginRight;

		Composite keyModifierPanel = new Composite(parent, SWT.NONE);

		keyModifierPanel.setLayout(layout);
		keyModifierPanel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		GridData layoutData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);

		shiftCheck = new Button(keyModifierPanel, SWT.CHECK);
		shiftCheck.setLayoutData(layoutData2);
		shiftCheck.setText("Shift");

		GridData layoutData3 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		layoutData3.horizontalIndent = marginRight;

		ctrlCheck = new Button(keyModifierPanel, SWT.CHECK);
		ctrlCheck.setLayoutData(layoutData3);
		ctrlCheck.setText("Ctrl");

		GridData layoutData4 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		layoutData4.horizontalIndent = marginRight;

		altCheck = new Button(keyModifierPanel, SWT.CHECK);
		altCheck.setLayoutData(layoutData4);
		altCheck.setText("Alt");

		loadValue(propCnr.getPropValue(key));
	}

	@Override
	public void setDefaults() {
		loadValue(Preference.getDefaultPanelValue(key));
	}

	// Flags: 0x40 = toggle key disabled, 1 = Shift, 2 = Ctrl, 4 = Alt
	private void loadValue(final Object propValue) {
		int keyFlags = propValue instanceof Integer? (Integer)propValue : 0;
		// The bit is inverted: a clear 0x40 bit means the box is checked.
		enableCheck.setSelection((keyFlags & 0x40) == 0);
		// Called here because setSelection does not fire the Selection listener, so enablement
		// would otherwise lag the loaded state.
		updateModifierEnabled();
		shiftCheck.setSelection((keyFlags & 1) != 0);
		ctrlCheck.setSelection((keyFlags & 2) != 0);
		altCheck.setSelection((keyFlags & 4) != 0);
	}

	private void updateModifierEnabled() {
		final boolean enabled = enableCheck.getSelection();
		shiftCheck.setEnabled(enabled);
		ctrlCheck.setEnabled(enabled);
		altCheck.setEnabled(enabled);
	}

	@Override
	public String apply(PropCnr propCnr) {
		// For example, enable unchecked with Shift and Alt ticked gives 0x40 | 1 | 4 = 0x45 (69).
		// Modifier ticks are saved even while their boxes are disabled.
		int keyFlags = 0;
		if (!enableCheck.getSelection()) {
			keyFlags |= 0x40;
		}
		if (shiftCheck.getSelection()) {
			keyFlags |= 1;
		}
		if (ctrlCheck.getSelection()) {
			keyFlags |= 2;
		}
		if (altCheck.getSelection()) {
			keyFlags |= 4;
		}
		propCnr.setInt(key, keyFlags);
		return null;
	}
}
