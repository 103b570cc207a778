// Stand-in for the runtime library type com.galvedor.prop.PatternProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

/**
 * The pattern of a value: a plain {@link KString}.
 */
public class PatternProp extends PlainKStringProp {

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { KString.class };
	}

	@Override
	public String toElementString(KString v) {
		return v != null ? (v.usesTagProcessing() ? "1" : "0") + ":" + v.getSource() : null;
	}

	@Override
	public KString fromElementString(String s) {
		return parsePattern(s);
	}

	public PatternProp() {
		super();
	}

	public PatternProp(Atom atom) {
		super(atom);
	}

	public PatternProp(Atom atom, PlainKString value) {
		super(atom, value);
	}

	static PlainKString parsePattern(String s) {
		if (s == null) {
			return null;
		}
		boolean tags = s.startsWith("1:");
		String text = s.length() >= 2 && s.charAt(1) == ':' ? s.substring(2) : s;
		try {
			return new PlainKString(text, tags);
		}
		catch (KStringException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return the pattern, or null.
	 */
	public PlainKString getPlainKString() {
		KString v = getPropValue();
		return v instanceof PlainKString p ? p : (v != null ? parsePattern((v.usesTagProcessing() ? "1:" : "0:") + v.getSource()) : null);
	}
}
