// Stand-in for the runtime library type com.galvedor.prop.StringProp (no registry serves it).
package com.galvedor.prop;

/**
 * A text property.
 */
public class StringProp extends GProp<String> {

	public StringProp() {
		super();
	}

	public StringProp(Atom atom) {
		super(atom);
	}

	/**
	 * @throws PropValidateException when the property refuses the value.
	 */
	public StringProp(Atom atom, String value) throws PropValidateException {
		super(atom, value);
		try {
			checkValue(value);
		}
		catch (PropValidateException e) {
			throw e;
		}
		catch (PropException e) {
			throw new PropValidateException(this, e.getMessage());
		}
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

}
