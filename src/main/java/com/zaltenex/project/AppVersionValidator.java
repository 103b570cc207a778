/*
 * Checks an app version string. A null value is accepted. Otherwise it must be at most 64
 * characters, start with a digit, and use only 0-9, a-z, '.', '-' and '_'. How the dots and parts
 * are arranged is not checked. A returned message means the value is invalid; null means it is
 * valid.
 */
package com.zaltenex.project;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.galvedor.prop.PropCnr;

/**
 * Validator for versions on the format a.b.c...n
 *
 */
public class AppVersionValidator implements IEntryValidator {
	@Override
	public String validate(IPropertyEditorController controller, PropertyEditorInfo pei, PropCnr[] pcs, String value, String[] options) {
		if (value != null) {
			int len = value.length();
			if (len > 64)
				return "Version string is too long: maximum 64 characters";
			// An empty string yields char 0 here, so it fails the next check with the "must start
			// with a number" message.
			char ch = len > 0 ? value.charAt(0) : 0;
			if (ch < '0' || ch > '9')
				return "Version string must start with a number character";
			for (int i = 0; i < len; ++i) {
				ch = value.charAt(i);
				// Example: "1.2.3.45678-test" passes, while "1.2-Beta" fails on 'B'.
				if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || ch == '.' || ch == '-' || ch == '_')
					continue;
				return "Invalid character '" + ch + "' in version string: only 0-9, '.-_' and a-z characters are allowed";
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
