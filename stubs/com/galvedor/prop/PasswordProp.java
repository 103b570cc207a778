// Stand-in for the runtime library type com.galvedor.prop.PasswordProp (no registry serves it).
package com.galvedor.prop;

/**
 * A password property (a text kept out of displays).
 */
public class PasswordProp extends GProp<String> {

	public PasswordProp() {
		super();
	}

	public PasswordProp(Atom atom) {
		super(atom);
	}

	public PasswordProp(Atom atom, String value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { String.class };
	}

	@Override
	public String toElementString(String v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public String fromElementString(String s) {
		return s;
	}

	public String getString() {
		return getPropValue();
	}

	/**
	 * @return the value, def when null.
	 */
	public String getString(String def) {
		String v = getPropValue();
		return v != null ? v : def;
	}

	@Override
	protected String paramString(boolean full) {
		return getPropName() + (full ? "=***" : "");
	}

}
