/*
 * Integer property editor using a text field with up/down arrow support; entries are parsed from
 * the text and must lie within plus or minus 536870911.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.IntProp;

public class IntPropEditor extends BaseEditor<IntProp, Integer> {

	@Override
	protected void create() {
		createGridLayout(1, 0);
		createText();
		UpDownArrowSpinner.enable(text, true);
	}

	@Override
	protected String getToolTipText() {
		return "Enter an integer value";
	}

	/**
	 * An absent or unparseable default gives 0.
	 */
	@Override
	public Integer getDefaultValue() {
		try {
			return Integer.valueOf(info.defaultPropertyValue);
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	protected Integer getValue(String value) throws Exception {
		String err;
		if(value.isEmpty()) {
			throw new Exception("Number must be specified");
		}
		try {
			int i = Integer.parseInt(value);
			// For example 536870912 parses but gets the range message, while "12a" or text beyond
			// the int range fails parsing and gives "Invalid number".
			if(i < -536870911 || i > 536870911) {
				err = "Invalid number range (-536870911 to 536870911, hex 1FFF FFFF): " + value;
			} else {
				return i;
			}
		} catch (NumberFormatException ex1) {
			err = "Invalid number: " + value;
		}
		throw new Exception(err);
	}

	@Override
	public String formatValue(Integer value) {
		return value.toString();
	}

}
