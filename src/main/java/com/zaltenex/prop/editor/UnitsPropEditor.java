/*
 * Checks and normalizes a text of sizes. `getValue` splits the input on spaces and tabs and checks
 * each token with `GUnit.createGUnit`. It then joins the tokens with single spaces, so each token
 * is stored as typed and only the separators change. The default is the property's default text,
 * or empty when there is none.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.prop.StringProp;

import java.util.StringTokenizer;

/**
 * Editor for a text of sizes with units separated by spaces, e.g. "10px 2em 0 5%"; each size must
 * be a valid unit value.
 */
public class UnitsPropEditor extends BaseEditor<StringProp, String> {

	@Override
	protected void create() {
		createGridLayout(1, 0);
		createText();
	}

	@Override
	protected String getToolTipText() {
		return "Enter sizes with units separated by spaces, e.g. 10px 2em 0 5%";
	}

	@Override
	public String getDefaultValue() {
		String value = info.defaultPropertyValue;
		return value != null ? value : "";
	}

	@Override
	protected String getValue(String input) throws Exception {
		// Example: "10px\t  2em" gives the tokens 10px and 2em and returns "10px 2em"; the parsed
		// `GUnit` is thrown away, since only its validity counts.
		StringTokenizer tokens = new StringTokenizer(input, " \t");
		// Empty or blank input has no tokens and is rejected instead of stored as an empty string.
		if (!tokens.hasMoreTokens()) {
			throw new Exception("Size must be specified");
		}
		StringBuilder sb = new StringBuilder();
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			try {
				GUnit.createGUnit(token);
			} catch (GUnitException e) {
				// The first bad token stops the check; later tokens are not examined.
				throw new Exception("Invalid size \"" + token + "\": " + e.getMessage());
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(token);
		}
		return sb.toString();
	}

	@Override
	public String formatValue(String value) {
		return value;
	}
}
