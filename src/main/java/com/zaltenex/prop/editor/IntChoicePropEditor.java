/*
 * Integer property editor that offers a fixed drop-down list built from its option strings and
 * maps between each label and its integer. create fills the parallel values and labels lists
 * (index i also matches combo item i), which getDefaultValue, getValue, formatValue and
 * setInputValue then look up, so create must run first.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.IntProp;
import com.galvedor.swt.widget.IZ_CCombo;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

public class IntChoicePropEditor extends BaseEditor<IntProp, Integer> {

	private ArrayList<Integer> values;
	private ArrayList<String> labels;

	@Override
	protected void create() {
		createGridLayout(1, 0);

		values = new ArrayList<Integer>();
		labels = new ArrayList<String>();

		IZ_CCombo combo = createCCombo(null);

		int value = 0;
		// The first option alone picks the format, so options must not be empty: {"Off","On"}
		// gives values 0 and 1, while {"5=Low","10=High"} gives 5 and 10 with labels Low and High.
		if(options[0].indexOf('=') < 0) {
			for (String label : options) {
				values.add(value);
				labels.add(label);
				combo.add(label);
				++value;
			}
		} else {
			for (String label : options) {
				int n = label.indexOf('=');
				assert n >= 0 : "Value based IntChoicePropEditor has option '" + label + "' without '=' for property " + info.propertyName + " " + info.propertyClass;
				try {
					values.add(Integer.valueOf(label.substring(0, n)));
				} catch(NumberFormatException ex) {
					// A non-numeric value part is reported as an InternalError naming the option
					// and property.
					throw new InternalError("Value based IntChoicePropEditor has option '" + label + "' invalid for property " + info.propertyName + " " + info.propertyClass, ex);
				}
				label = label.substring(n + 1);
				labels.add(label);
				combo.add(label);
				++value;
			}
		}
		// value counts the items in both branches, so the list shows at most 16 rows.
		combo.setVisibleItemCount(Math.min(16, value));
	}

	@Override
	protected String getToolTipText() {
		return "Select a value from the drop-down list";
	}

	@Override
	public Integer getDefaultValue() {
		int defaultValue;
		try {
			defaultValue = Integer.parseInt(info.defaultPropertyValue);
		} catch (Exception ex) {
			// An unparseable default becomes MIN_VALUE, which falls back to the first list value
			// unless it is itself a choice.
			defaultValue = Integer.MIN_VALUE;
		}
		if(values.indexOf(defaultValue) < 0) {
			defaultValue = values.isEmpty() ? 0 : values.get(0);
		}
		return defaultValue;
	}

	@Override
	protected Integer getValue(String value) throws Exception {
		if(value.isEmpty()) {
			throw new Exception("An item must be selected");
		}
		// A selected combo item wins; otherwise the typed text is matched case-insensitively
		// against the labels.
		int index = combo.getSelectionIndex();
		if(index >= 0) {
			return values.get(index);
		}
		String matches = null;
		index = -1;
		int n = values.size();
		boolean duplicate = false;
		value = value.toLowerCase();
		for(int i = 0; i < n; ++i) {
			String label = labels.get(i);
			String l = label.toLowerCase();
			// An exact match ends the search and clears any earlier prefix ambiguity: with labels
			// Low and Lower, "low" picks Low, but "lo" matches both and is rejected.
			if(l.equals(value)) {
				index = i;
				duplicate = false;
				break;
			}
			if(l.startsWith(value)) {
				if(index < 0) {
					index = i;
					matches = label;
				} else {
					duplicate = true;
					matches += ", " + label;
				}
			}
		}
		if(duplicate) {
			throw new Exception("Value matches multiple list items: " + matches);
		}
		if(index < 0) {
			throw new Exception("Value does not match any list item");
		}
		return values.get(index);
	}

	@Override
	public String formatValue(Integer value) {
		try {
			int n = values.indexOf(value);
			if(n >= 0) {
				String name = labels.get(n);
				if(name != null) return name;
			}
		} catch (Exception ex) {}
		// Values not in the list are shown as their number.
		return value.toString();
	}

	@Override
	protected void setInputValue(Integer value) {
		int n = values.indexOf(value);
		if(n >= 0) {
			combo.select(n);
			// Clears the text highlight left by select.
			combo.setSelection(new Point(0, 0));
		} else {
			setInput(value != null ? value.toString() : "");
		}
	}

}
