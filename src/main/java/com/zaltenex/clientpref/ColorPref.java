/*
 * Binds one color preference to a label and a color selection widget in two grid cells, storing
 * the color as a long or as an int depending on useLong. createContents must run first, since
 * loadValue and apply both use the widget it creates.
 */
package com.zaltenex.clientpref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.Preference;
import com.zaltenex.swt.ColorSelectionWidget;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ColorPref implements IClientPref {
	private final String key;
	private final String label;
	private final boolean useLong;
	private ColorSelectionWidget colorWidget;

	public ColorPref(String key, String label, boolean useLong) {
		this.key = key;
		this.label = label;
		this.useLong = useLong;
	}

	@Override
	public void createContents(Composite parent, PropCnr propCnr, ValidatorManager validatorManager) {
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 20;

		Label theLabel = new Label(parent, SWT.NONE);
		theLabel.setText(label);
		theLabel.setLayoutData(layoutData);

		ApplicationUI uim = ApplicationUI.getInstance();
		colorWidget = new ColorSelectionWidget(-1600585728, useLong, -1, 1193046);
		colorWidget.createWidget(parent, uim.cx(50), uim.cy(14))
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		loadValue(propCnr.getPropValue(key));
	}

	@Override
	public void setDefaults() {
		loadValue(Preference.getDefaultPanelValue(key));
	}

	private void loadValue(final Object propValue) {
		if (useLong) {
			// A value of the wrong boxed type, such as an Integer when useLong is set, falls back
			// to 0.
			long color = propValue instanceof Long ? (Long)propValue : 0L;
			colorWidget.onNewColor((int)color);
		} else {
			int color = propValue instanceof Integer ? (Integer)propValue : 0;
			// Only the low 24 bits are kept, so 0x12345678 loads as 0x345678.
			colorWidget.onNewColor(color & 0xFFFFFF);
		}
	}

	@Override
	public String apply(PropCnr propCnr) {
		if (useLong) {
			// The mask widens the int without sign extension, so a color of -1 is stored as
			// 4294967295 rather than -1.
			long color = colorWidget.getColor() & 0xFFFFFFFFL;
			propCnr.setLong(key, color);
		} else {
			int color = colorWidget.getColor() & 0xFFFFFF;
			propCnr.setInt(key, color);
		}
		return null;
	}
}
