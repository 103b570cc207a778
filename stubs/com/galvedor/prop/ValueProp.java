// Stand-in for the runtime library type com.galvedor.prop.ValueProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.Value;

/**
 * A property whose value is a typed {@link Value}. In the XML form the value is "Type:" for the type's
 * null value, otherwise "Type:=text" (the canonical text of the type).
 */
public class ValueProp extends GProp<Value> {

	public ValueProp() {
		super();
	}

	public ValueProp(Atom atom) {
		super(atom);
	}

	public ValueProp(Atom atom, Value value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { Value.class };
	}

	/**
	 * @return the type of the value, or null when there is none.
	 */
	public Value.Type getValueType() {
		Value v = getPropValue();
		return v != null ? v.type : null;
	}

	@Override
	public String toElementString(Value val) {
		if (val == null) {
			return null;
		}
		return val.type.name() + ":" + (val.value == null ? "" : "=" + val.getString(null, null));
	}

	@Override
	public Value fromElementString(String s) {
		if (s == null) {
			return null;
		}
		int colon = s.indexOf(':');
		if (colon < 0) {
			return new Value(s);
		}
		Value.Type type = Value.Type.valueOf(s.substring(0, colon));
		String text = s.substring(colon + 1);
		try {
			return Value.parseValue(text.startsWith("=") ? text.substring(1) : null, type, null, null);
		}
		catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

}
