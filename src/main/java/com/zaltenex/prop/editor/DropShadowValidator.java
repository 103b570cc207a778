/*
 * Parses a space-separated drop-shadow string into up to three units and a color, and collects the
 * parse errors of each field into one message. Callers read the results from the public fields
 * after construction, and getCSSValue rebuilds the string from the parts that parsed.
 */
package com.zaltenex.prop.editor;

import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;

import java.text.ParseException;
import java.util.StringTokenizer;

public class DropShadowValidator {
	public final String input;
	public GUnit horz;
	public GUnit vert;
	public GUnit blur;
	public GColor color;
	public String error;
	private boolean singleError;
	public boolean tooManyParams;

	public DropShadowValidator(String value) {
		input = value;
		if (input == null) {
			return;
		}
		// Only the space character separates tokens, so a tab stays inside a token.
		StringTokenizer tkn = new StringTokenizer(input, " ");
		int param = 0;
		while (tkn.hasMoreTokens()) {
			String tok = tkn.nextToken();
			if (tok.isEmpty()) {
				continue;
			}
			// Tokens are assigned by position. A fifth token sets tooManyParams and ends parsing,
			// so any later tokens are not examined.
			switch (++param) {
			case 1:
				try {
					horz = GUnit.createGUnit(tok);
				} catch (GUnitException e) {
					addError("Horizontal offset", e.getLocalizedMessage());
				}
				break;
			case 2:
				try {
					vert = GUnit.createGUnit(tok);
				} catch (GUnitException e) {
					addError("Vertical offset", e.getLocalizedMessage());
				}
				break;
			case 3:
				try {
					blur = GUnit.createGUnit(tok);
				} catch (GUnitException e) {
					addError("Blur size", e.getLocalizedMessage());
				}
				break;
			case 4:
				try {
					color = GColor.parseGColor(tok);
				} catch (ParseException e) {
					addError("Color", e.getLocalizedMessage());
				}
				break;
			case 5:
				tooManyParams = true;
				return;
			}
		}
	}

	private void addError(String prop, String message) {
		// The first error reads "Prop:\tmessage". A second error turns the text into a "Multiple
		// errors:" list, and each further error adds a line to it.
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

	public String getCSSValue() {
		StringBuilder sb = new StringBuilder();
		// Parts are written only in order: without horz nothing is written, and without vert
		// neither blur nor color. A parsed color is still written when blur failed.
		if (horz != null) {
			sb.append(horz);
			if (vert != null) {
				sb.append(' ').append(vert);
				if (blur != null) {
					sb.append(' ').append(blur);
				}
				if (color != null) {
					sb.append(' ').append(color.getCSSValue());
				}
			}
		}
		return sb.toString();
	}

}
