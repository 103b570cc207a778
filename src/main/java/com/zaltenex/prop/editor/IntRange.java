/*
 * Validator that rereads its bounds from the first option through parseRange on every call, then
 * either checks a parsed entry against them or turns them into help text. Both public methods
 * report problems as returned strings, never by throwing.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

/**
 * Validates an integer entry against a range given as "min:max" in the first option.
 */
public class IntRange implements IEntryValidator {

	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String value, String[] options) {
		int[] range;
		try {
			range = parseRange(options);
		} catch(Exception ex) {
			// Malformed options, including non-numeric bounds, come back as a message starting
			// with "IntRange: ".
			return "IntRange: " + ex;
		}
		try {
			int n = Integer.parseInt(value);
			if(n < range[0]) {
				return "Minimum value is " + range[0];
			}
			if(n > range[1]) {
				return "Maximum value is " + range[1];
			}
			return null;
		} catch (NumberFormatException ex){
			return "Invalid number";
		}
	}

	private int[] parseRange(String[] options) {
		// Missing bounds stay at the int limits: "10:" means 10 up to MAX_VALUE, ":5" means
		// MIN_VALUE up to 5, and no options at all accept any int.
		int[] range = { Integer.MIN_VALUE, Integer.MAX_VALUE };
		if(options.length > 0) {
			String option = options[0];
			int n = option.indexOf(':');
			if(n < 0) {
				throw new IllegalArgumentException("Invalid range (missing \":\"): " + option);
			}
			String min = option.substring(0, n);
			String max = option.substring(n + 1);
			// ":" alone is rejected here, just as an option without a colon is above.
			if(min.isEmpty() && max.isEmpty()) {
				throw new IllegalArgumentException("Invalid range, no arguments: " + option);
			}
			if(!min.isEmpty()) {
				range[0] = Integer.parseInt(min);
			}
			if(!max.isEmpty()) {
				range[1] = Integer.parseInt(max);
			}
		}
		return range;
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo info, PropCnr[] cnrs, String[] options) {
		try {
			int[] range = parseRange(options);
			// An unset minimum, including the case of no options, yields the maximum-only text.
			if(range[0] == Integer.MIN_VALUE) {
				return "a number with a maximum of " + range[1];
			} else if(range[1] == Integer.MAX_VALUE) {
				return "a number with a minimum of " + range[0];
			} else {
				return "a number between " + range[0] + " and " + range[1];
			}
		} catch (Exception ex) {
			return "Range error: " + ex;
		}
	}

}
