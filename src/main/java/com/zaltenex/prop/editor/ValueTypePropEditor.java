/*
 * Edits the name of a Value.Type through a combo box listing every type name in declaration order,
 * with a default taken from defaultPropertyValue, or String when that is empty. getValue turns the
 * combo selection or typed text into a type name, and setInputValue selects the matching item or
 * shows the raw text.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.prop.ValueTypeProp;
import com.galvedor.swt.widget.IZ_CCombo;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Point;

public class ValueTypePropEditor extends BaseEditor<ValueTypeProp, String> {

	private ArrayList<String> typeNames = new ArrayList<String>();
	private String defaultType;

	@Override
	protected void create() {
		createGridLayout(1, 0);
		defaultType = info.defaultPropertyValue;
		try {
			// An invalid default is only logged and kept; a null default also fails valueOf and is
			// logged before being replaced below.
			Value.Type.valueOf(defaultType);
		} catch (Exception e) {
			ILog.SEVERE(getClass(), //
					"Invalid default Value Type in property editor for " + info.atom + " = " + info.textPrompt);
		}
		if (defaultType == null || defaultType.isEmpty())
			defaultType = Value.Type.String.name();

		IZ_CCombo combo = createCCombo(null);
		for (Value.Type type : Value.Type.values()) {
			String name = type.name();
			typeNames.add(name);
			combo.add(name);
		}
		// Every type is visible in the drop-down without scrolling.
		combo.setVisibleItemCount(typeNames.size());
	}

	@Override
	protected String getToolTipText() {
		return "Select a Value Type from the drop-down list";
	}

	@Override
	public String getDefaultValue() {
		return defaultType;
	}

	/**
	 * Takes the combo selection first; typed text must be a type name or a case-insensitive prefix
	 * of exactly one type name.
	 */
	@Override
	protected String getValue(String input) throws Exception {
		if (input.isEmpty())
			throw new Exception("An item must be selected");

		// select by index alone...
		int index = combo.getSelectionIndex();
		// A combo selection takes precedence over the typed text.
		if (index >= 0)
			return typeNames.get(index);

		// otherwise the type name equal to the input, or the single one starting with it
		int bestMatch = -1;
		boolean bestExtraMatch = false;
		String bestTypeName = null;
		int itemTypesSize = typeNames.size();
		// If "st" is typed and only "String" starts with it, "String" is returned; two names with
		// that prefix cause an error listing both.
		input = input.toLowerCase();
		for (index = 0; index < itemTypesSize; index++) {
			String typeName = typeNames.get(index);
			if (typeName.equalsIgnoreCase(input))
				return typeName;
			if (typeName.toLowerCase().startsWith(input)) {
				if (bestMatch < 0) {
					bestTypeName = typeName;
					bestMatch = index;
				} else {
					bestExtraMatch = true;
					bestTypeName += ", " + typeName;
				}
			}
		}
		if (bestExtraMatch)
			throw new Exception("Value matches multiple Value Types: " + bestTypeName);
		if (bestMatch < 0)
			throw new Exception("Value does not match any Value Type");
		return typeNames.get(bestMatch);
	}

	@Override
	public String formatValue(String value) {
		return value;
	}

	@Override
	protected void setInputValue(String input) {
		int index = typeNames.indexOf(input);
		if (index >= 0) {
			combo.select(index);
			// Point(0, 0) leaves no text selected in the combo field.
			combo.setSelection(new Point(0, 0));
		} else
			setInput(input != null ? input : "");
	}

}
