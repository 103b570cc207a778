package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.StringProp;

import java.util.ArrayList;

/**
 * Editor for string properties: a text field, or an editable combo proposing the options that are
 * no "name=value" settings.
 */
public class StringPropEditor extends BaseEditor<StringProp, String> {

	/** The proposed values: the options without '='; set by {@link #parseOptions()}. */
	protected String[] choices = new String[0];

	/** Reads the proposed values from the options. */
	protected void parseOptions() {
		ArrayList<String> list = new ArrayList<>();
		if (options != null) {
			for (String option : options) {
				// Options with '=' are settings, not proposals. For example, "a", "b", "size=3"
				// give the choices "a" and "b".
				if (option.indexOf('=') < 0) {
					list.add(option);
				}
			}
		}
		choices = list.toArray(new String[list.size()]);
	}

	@Override
	protected void create() {
		parseOptions();
		createGridLayout(1, 0);
		// With no choices, a plain text field is used.
		if (choices.length > 0) {
			// The list shows at most 16 items at once; 20 choices show 16 and scroll.
			createCCombo(choices).setVisibleItemCount(Math.min(16, choices.length));
		} else {
			createText();
		}
	}

	@Override
	protected String getToolTipText() {
		return "Enter a string value";
	}

	@Override
	public String getDefaultValue() {
		String value = info.defaultPropertyValue;
		// A missing default becomes an empty string.
		return value != null ? value : "";
	}

	@Override
	protected boolean doUndefineIfEmpty(boolean force) {
		// Without force, an empty text never undefines the property.
		if (!force) {
			return false;
		}
		// Empty text undefines the property if it was defined and then edited, or was undefined
		// and left untouched.
		return (hasBeenModified && wasDefinedAtFocusGained) || (!hasBeenModified && !wasDefinedAtFocusGained);
	}

	@Override
	protected String getValue(String input) {
		// Stored as typed.
		return input;
	}

	@Override
	public String formatValue(String value) {
		return value;
	}
}
