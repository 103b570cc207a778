// Stand-in for the runtime library type com.galvedor.prop.KStringProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.text.KString;
import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringTag;

/**
 * A text property whose value is a {@link KString} (plain or HTML text with tags).
 */
public class KStringProp extends GProp<KString> implements ITextExternalizableProp<KString> {

	public KStringProp() {
		super();
	}

	public KStringProp(Atom atom) {
		super(atom);
	}

	public KStringProp(Atom atom, KString value) {
		super(atom, value);
	}

	/**
	 * @param text a plain text.
	 */
	public KStringProp(Atom atom, String text) {
		super(atom, text != null ? KString.newPlainKString(text) : null);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { KString.class };
	}

	@Override
	public String toElementString(KString v) {
		return v != null ? (v.isHTML() ? "H" : "P") + (v.usesTagProcessing() ? "1" : "0") + ":" + v.getSource() : null;
	}

	@Override
	public KString fromElementString(String s) {
		return parseKString(s);
	}

	static KString parseKString(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() < 3 || s.charAt(2) != ':') {
			return KString.newPlainKString(s);
		}
		try {
			return new KString(s.charAt(0) == 'H' ? KString.Type.HTML : KString.Type.PLAIN, s.substring(3), s.charAt(1) == '1');
		}
		catch (KStringException e) {
			return KString.newPlainKString(s.substring(3));
		}
	}

	/**
	 * @return the text, or null when it is empty or already refers to a text table entry.
	 */
	@Override
	public KString getExternalizableKString() {
		return getExternalizableKString(getPropValue());
	}

	static KString getExternalizableKString(KString text) {
		if (text == null || text.getRawPLAINString().trim().isEmpty()) {
			return null;
		}
		KStringTag[] tags = text.getTags();
		if (tags != null) {
			for (KStringTag tag : tags) {
				if (tag.getType() == KStringTag.Type.TEXT_TABLE) {
					return null;
				}
			}
		}
		return text;
	}

	public KString getKString() {
		return getPropValue();
	}

	/**
	 * Sets the value to an HTML text (with tag processing as the current value has it).
	 */
	public void setHTMLString(String html) throws PropException {
		KString old = getPropValue();
		try {
			setPropValue(new KString(KString.Type.HTML, html, old == null || old.usesTagProcessing()));
		}
		catch (KStringException e) {
			throw new PropValidateException(this, e.getMessage());
		}
	}

	/**
	 * @return true when the user has confirmed the text (e.g. a translation).
	 */
	public boolean isUserValidated() {
		return getFlag(F_USER_VALIDATED);
	}

	public void setUserValidated(boolean validated) {
		setFlag(F_USER_VALIDATED, validated, ATTR_USER_VALIDATED);
	}
}
