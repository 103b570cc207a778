package com.zaltenex.prop.editor;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Text;

/**
 * Parses a CSS transform function, e.g. "rotate(45deg)" or "translate(10px,2em)", into its function
 * name and arguments.
 */
public class TransformValidator {

	/** A CSS angle: a number with the unit deg, grad, rad or turn (deg when none is given). */
	public static final class Angle {
		private static final String[] UNITS = { "deg", "grad", "rad", "turn" };

		public final double value;
		public final String unit;

		private Angle(double value, String unit) {
			this.value = value;
			this.unit = unit;
		}

		/**
		 * Parses an angle.
		 *
		 * @throws Exception when the text is no angle
		 */
		public static Angle parseAngle(String text) throws Exception {
			String s = text.trim().toLowerCase();
			// With no unit the angle is in degrees, so "45" gives 45deg.
			String unit = "deg";
			// "grad" is tested before "rad" because "10grad" also ends with "rad". In this order
			// "10grad" gives 10 grad, not "10g" rad.
			for (String u : UNITS) {
				if (s.endsWith(u)) {
					unit = u;
					s = s.substring(0, s.length() - u.length()).trim();
					break;
				}
			}
			// A unit alone, such as "deg", has no value.
			if (s.isEmpty()) {
				throw new Exception("Missing angle value");
			}
			try {
				return new Angle(Double.parseDouble(s), unit);
			} catch (NumberFormatException e) {
				// The message quotes the whole text as given, unit included.
				throw new Exception("Invalid angle: " + text);
			}
		}

		@Override
		public String toString() {
			// Whole values print without a fraction, so 45.0 gives "45deg" while 1.5 gives
			// "1.5turn". Infinity is left to Double.toString, since a long cannot hold it.
			return (value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value))
				+ unit;
		}
	}

	/** The text parsed. */
	public final String input;
	/** The function name, e.g. "rotate"; null when the text is no function. */
	public String function;
	/** The arguments of the function. */
	public final ArrayList<String> arguments = new ArrayList<>();

	public TransformValidator(String value) {
		input = value;
		if (value == null) {
			return;
		}
		String s = value.trim();
		int open = s.indexOf('(');
		// A text without a name before '(' or without a closing ')' leaves function null and
		// arguments empty.
		if (open <= 0 || !s.endsWith(")")) {
			return;
		}
		function = s.substring(0, open).trim();
		// Empty arguments are dropped and the later ones move up: "translate(10px,,2em)" gives
		// "10px" and "2em".
		for (String argument : s.substring(open + 1, s.length() - 1).split(",")) {
			String a = argument.trim();
			if (!a.isEmpty()) {
				arguments.add(a);
			}
		}
	}

	/** Puts the arguments, in order, into the fields. */
	public void setEntryFields(Text... fields) {
		// Fields beyond the arguments keep their text; arguments beyond the fields are ignored.
		for (int i = 0; i < fields.length && i < arguments.size(); i++) {
			fields[i].setText(arguments.get(i));
		}
	}
}
