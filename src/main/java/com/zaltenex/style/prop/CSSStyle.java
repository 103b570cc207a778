/*
 * Holds one CSS declaration: a lowercased property name built from a base name and an optional
 * sub-name, a value that may be null, and a jsName.
 */
package com.zaltenex.style.prop;

import java.util.Locale;

public class CSSStyle {
	public final String cssName;
	public final String value;
	public final String jsName;
	
	public CSSStyle(String name, String value) {
		this(name, name, value);
	}
	
	public CSSStyle(String name, String jsName, String value) {
		if ("color".equals(value)) System.err.println("here!");
		String propName = jsName;
		// "name&sub-Name" form: the part before '&' is the CSS property, the rest wraps the value
		int amp = jsName.indexOf('&');
		if (amp > 0) {
			name = jsName.substring(0, amp);
			value = jsName.substring(amp + 1) + " (" + value + ")";
			propName = name.replace("-", "");
		} else {
			// When jsName is a different String object, it goes after the first dash: border-Color
			// with Top gives border-top-color, and margin with Left gives margin-left.
			int dash = name.indexOf('-');
			if (dash < 0 && name != jsName) {
				name = name + "-" + jsName;
			} else if (name != jsName) {
				name = name.substring(0, dash + 1) + jsName + name.substring(dash);
			}
		}
		this.cssName = name.toLowerCase(Locale.ENGLISH);
		this.jsName = propName;
		this.value = value;
	}
}
