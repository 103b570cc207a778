package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.StringProp;

/**
 * Editor for string properties, using a text field.
 */
public class StringPropEditor extends BaseEditor<StringProp, String> {

	@Override
	protected void create() {
		createGridLayout(1, 0);
		createText();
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
	protected boolean doUndefineIfEmpty(boolean isEmpty) {
		if (!isEmpty) {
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
