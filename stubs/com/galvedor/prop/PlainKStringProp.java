// Stand-in for the runtime library type com.galvedor.prop.PlainKStringProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.text.KString;
import com.galvedor.text.KStringException;
import com.galvedor.text.PlainKString;

/**
 * A text property whose value is a plain {@link KString}.
 */
public class PlainKStringProp extends KStringProp {

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { KString.class };
	}

	@Override
	public String toElementString(KString v) {
		return v != null ? v.getSource() : null;
	}

	@Override
	public KString fromElementString(String s) {
		return parsePlain(s);
	}

	public PlainKStringProp() {
		super();
	}

	public PlainKStringProp(Atom atom) {
		super(atom);
	}

	public PlainKStringProp(Atom atom, PlainKString value) {
		super(atom, value);
	}

	static PlainKString parsePlain(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new PlainKString(s, false);
		}
		catch (KStringException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return the text, or null.
	 */
	public String getString() {
		KString v = getPropValue();
		return v != null ? v.getSource() : null;
	}
}
