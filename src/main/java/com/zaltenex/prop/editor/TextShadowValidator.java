package com.zaltenex.prop.editor;

import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Parses a text-shadow value, "horizontal vertical [blur] [color]" (the color may also come
 * first), into its parts. Parsing never throws; problems are collected in error or flagged in
 * tooManyParams.
 */
public class TextShadowValidator {
	public final String input;
	public GUnit horz;
	public GUnit vert;
	public GUnit blur;
	public GColor color;
	public String error;
	private boolean singleError;
	public boolean tooManyParams;

	public TextShadowValidator(String value) {
		input = value;
		// A null input leaves all parts null and reports no error.
		if (input == null) {
			return;
		}
		StringTokenizer tkn = new StringTokenizer(input, " ");
		int units = 0;
		while (tkn.hasMoreTokens()) {
			// Tokens are split at spaces only. A token made only of tabs becomes empty after trim
			// and is skipped.
			String tok = tkn.nextToken().trim();
			if (tok.isEmpty()) {
				continue;
			}
			// The color is the token that does not start like a size: a digit, a sign or a point.
			char c = tok.charAt(0);
			boolean isSize = Character.isDigit(c) || c == '-' || c == '+' || c == '.';
			if (!isSize) {
				// A second color stops parsing; the parts read so far are kept.
				if (color != null) {
					tooManyParams = true;
					return;
				}
				try {
					color = GColor.parseGColor(tok);
				} catch (ParseException e) {
					// A bad color leaves color null, so a later color token is still read.
					addError("Color", e.getLocalizedMessage());
				}
				continue;
			}
			String label;
			// Sizes are counted even when they fail to parse, so a bad first size still makes the
			// next token the vertical offset.
			switch (++units) {
			case 1:
				label = "Horizontal offset";
				break;
			case 2:
				label = "Vertical offset";
				break;
			case 3:
				label = "Blur size";
				break;
			default:
				// A fourth size stops parsing.
				tooManyParams = true;
				return;
			}
			try {
				GUnit unit = GUnit.createGUnit(tok);
				if (units == 1) {
					horz = unit;
				} else if (units == 2) {
					vert = unit;
				} else {
					blur = unit;
				}
			} catch (GUnitException e) {
				addError(label, e.getLocalizedMessage());
			}
		}
	}

	private void addError(String prop, String message) {
		// Example: one error gives "Color:\tmsg". A second turns it into "Multiple errors:\n -
		// Color:\tmsg\n - Blur size\tmsg".
		if (error == null) {
			singleError = true;
			error = prop + ":\t" + message;
		} else {
			if (singleError) {
				error = "Multiple errors:\n - " + error;
				singleError = false;
			}
			error += "\n - " + prop + "\t" + message;
		}
	}
}
