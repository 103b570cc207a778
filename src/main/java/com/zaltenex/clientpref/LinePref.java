/*
 * Binds a line-style preference to a read-only combo whose entries map one-to-one onto the
 * lineStyles table by index. loadValue turns a stored int into a combo index, and apply turns the
 * selected index back into the stored int.
 */
package com.zaltenex.clientpref;

import com.zaltenex.Preference;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LinePref implements IClientPref {
	// Stored line style values, indexed by combo selection
	private static final int[] lineStyles;
	static {
		// Slot 0 is left at 0 and pairs with the first combo entry. The table must keep the same
		// length and order as the entries added in createContents.
		lineStyles = new int[9];
		lineStyles[1] = 1;
		lineStyles[2] = 513;
		lineStyles[3] = 769;
		lineStyles[4] = 1025;
		lineStyles[5] = 514;
		lineStyles[6] = 515;
		lineStyles[7] = 516;
		lineStyles[8] = 517;
	}

	private final String key;
	private final String label;
	private Combo styleCombo;

	public LinePref(String key, String label) {
		this.key = key;
		this.label = label;
	}

	@Override
	public void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager) {
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 20;

		Label label = new Label(parent, SWT.NONE);
		label.setText(this.label);
		label.setLayoutData(layoutData);

		styleCombo = new Combo(parent, SWT.READ_ONLY);
		styleCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		styleCombo.add("solid");
		styleCombo.add("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
		styleCombo.add("\u00b7 \u00b7 \u00b7 \u00b7");
		styleCombo.add("\u00b7  \u00b7  \u00b7");
		styleCombo.add("\u00b7   \u00b7   \u00b7");
		styleCombo.add("\u2013 \u2013 \u2013 \u2013");
		styleCombo.add("\u2013\u2013 \u2013\u2013 \u2013\u2013");
		styleCombo.add("\u2013\u2013\u2013 \u2013\u2013\u2013");
		styleCombo.add("\u2013\u2013\u2013\u2013 \u2013\u2013\u2013\u2013");

		loadValue(propCnr.getPropValue(key));
	}

	@Override
	public void setDefaults() {
		loadValue(Preference.getDefaultPanelValue(key));
	}

	private void loadValue(final Object propValue) {
		int lineStyle = propValue instanceof Integer? (Integer)propValue : 0;
		// Scans backwards. A missing or non-Integer value becomes 0, which matches slot 0, and any
		// value not in the table falls back to the first entry as well.
		for (int i = lineStyles.length; --i >= 0;) {
			if (lineStyle == lineStyles[i]) {
				styleCombo.select(i);
				return;
			}
		}
		styleCombo.select(0);
	}

	@Override
	public String apply(PropCnr propCnr) {
		// Math.max turns the -1 that getSelectionIndex returns when nothing is selected into 0, so
		// the slot 0 value is stored instead of indexing out of bounds.
		propCnr.setInt(key, lineStyles[Math.max(0, styleCombo.getSelectionIndex())]);
		return null;
	}
}
