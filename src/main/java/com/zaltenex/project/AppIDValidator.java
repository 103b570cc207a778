/*
 * Checks an app ID. A null value is accepted. Otherwise the ID must be 1 to 64 characters of a-z,
 * 0-9 and '.', start with a letter, and every dot-separated part must start with a letter. The
 * first rule that fails gives the message; null means the value is valid.
 */
package com.zaltenex.project;

import com.ibm.icu.util.StringTokenizer;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

public class AppIDValidator implements IEntryValidator {
	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo pei, PropCnr[] pcs, String value, String[] options) {
		if (value != null) {
			int len = value.length();
			// Length is checked before charAt(0), so the empty string never reaches the index.
			if (len > 64)
				return "App ID is too long: maximum 64 characters";
			if (len == 0)
				return "App ID cannot be empty";
			char ch = value.charAt(0);
			if (ch < 'a' || ch > 'z')
				return "App ID must start with a 'a-z' character";
			for (int i = 0; i < len; ++i) {
				ch = value.charAt(i);
				// Only lowercase letters, digits and '.' pass this loop.
				if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || ch == '.')
					continue;
				return "Invalid character '" + ch + "' in App ID: only 0-9, '.-_' and a-z characters are allowed";
			}
			// Example: "ab..c" is rejected here and "ab." by the next check, so every token below
			// is non-empty.
			if (value.contains(".."))
				return "App ID cannot contain two consecutive '..' characters";
			if (value.endsWith("."))
				return "App ID cannot end with '.'";
			// Example: "app.1x" passes the character loop but fails here, because the part "1x"
			// starts with a digit.
			StringTokenizer st = new StringTokenizer(value, ".");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				if (t.isEmpty())
					return "App ID part cannot be empty";
				ch = t.charAt(0);
				if (ch < 'a' || ch > 'z')
					return "App ID part must start with a 'a-z' character";
			}
		}
		return null;
	}

	@Override
	public String getDescription(IPropertyEditorController controller, PropertyEditorInfo pei, PropCnr[] pcs, String[] options) {
		return "Enter the app Version string as e.g. \"1.2.3.45678-type\" where \"45678\" is e.g. the build number\n" +
				"\"-type\" is \"test\", \"acc\" or \"prod\" to specify that the app is in test, acceptance\n" +
				"or production. The version must start with a number and valid characters are numbers,\n" +
				"'.-_' and 'a' to 'z'.";
	}
}
