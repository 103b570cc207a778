package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.NumberProp;

/**
 * Editor for Number properties. 
 * The Number is parsed via <code>Double.valueOf</code>.
 * 
 */
public class NumberPropEditor extends BaseEditor<NumberProp, Double> {
	
	public NumberPropEditor() {
		super();
	}
	
	@Override
	protected void create() {
		createGridLayout(1, 0);
		createText();
		UpDownArrowSpinner.enable(text, true);
	}
	
	@Override
	protected String getToolTipText() {
		return "Enter a Number";
	}	
	
	/** 
	 * Returns the defaultPropertyValue as double.
	 * @return defaultPropertyValue as double, 
	 * 			or 0.0 if it is missing or cannot be parsed.
	 */ 
	@Override
	public Double getDefaultValue() {
		try {
			// A null or unparsable default falls back to 0.0.
			return Double.valueOf(info.defaultPropertyValue);
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	@Override
	protected Double getValue(String svalue) throws Exception {
		// An empty entry is rejected here instead of reaching Double.valueOf.
		if (svalue.isEmpty())
			throw new Exception("Number must be specified");
		
		Double newValue = null;
		try {
			return Double.valueOf(svalue);
		} catch (NumberFormatException e) {
			String message = "Invalid number: " + svalue;
			throw new Exception(message);
		}
	}

	@Override
	public String formatValue(Double value) {
		
		// Whole numbers print without a fraction, e.g. 3.0 shows as "3" while 2.5 stays "2.5".
		return value.longValue()==value ? Long.toString(value.longValue()) : value.toString();
	}
}
