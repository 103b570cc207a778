/*
 * Checks that a text entry is a number within bounds given by the first parameter as
 * "lower:upper", and describes that range for the user. Either side may be left empty to mean
 * unbounded, and the range is parsed again on each call. validate returns null when the value
 * passes and a message otherwise.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

/**
 * A range check for numbers.
 */
public class NumberRange implements IEntryValidator {

	@Override
	public String validate(final IPropertyEditorController editor, PropertyEditorInfo info, PropCnr[] parents, String svalue, String[] params) {
		double range[];
		try {
			// A malformed range spec is reported as a message, not thrown, so an editor
			// configuration error shows up as a validation failure.
			range = parseRange(params);
		} catch (Exception e) {
			return "NumberRange: " + e;
		}

		try {
			double value = Double.parseDouble(svalue);
			// Both bounds are inclusive. For example, with params {"0:10"}, "10" passes and "11"
			// returns "Maximum value is 10.0".
			if (value < range[0])
				return "Minimum value is " + range[0];
			else if (value > range[1])
				return "Maximum value is " + range[1];
		} catch (NumberFormatException e) {
			return "Invalid number";
		}
		return null;
	}

	/**
	 * With no params, both bounds stay infinite. Only params[0] is read, and it is split at its
	 * first colon, so "5:" gives [5, +Infinity]. A side that is not a number throws
	 * NumberFormatException, which both callers catch.
	 */
	private double[] parseRange(String[] params) {
		double range[] = {
			Double.NEGATIVE_INFINITY,
			Double.POSITIVE_INFINITY};
		if (params.length > 0) {
			String textRange = params[0];
			int i = textRange.indexOf(':');
			if (i < 0)
				throw new IllegalArgumentException("Invalid range (missing \":\"): " + textRange);
			String lower = textRange.substring(0, i);
			String higher = textRange.substring(i+1);
			if (lower.isEmpty() && higher.isEmpty())
				throw new IllegalArgumentException("Invalid range, no arguments: " + textRange);
			if (!lower.isEmpty())
				range[0] = Double.parseDouble(lower);
			if (!higher.isEmpty())
				range[1] = Double.parseDouble(higher);
		}
		return range;
	}

	@Override
	public String getDescription(IPropertyEditorController editor, PropertyEditorInfo info, PropCnr[] parents, String[] params) {
		try {
			double range[] = parseRange(params);
			// Each branch tests one bound. With both bounds finite, for example "1:9", the result
			// is "a number between 1.0 and 9.0".
			if (range[0] == Double.NEGATIVE_INFINITY)
				return "a number with a maximum of " + range[1];
			if (range[1] == Double.POSITIVE_INFINITY)
				return "a number with a minimum of " + range[0];
			return "a number between " + range[0] + " and " + range[1];
		} catch (Exception e) {
			return "Range error: " + e;
		}
	}

}
