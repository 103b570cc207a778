// Stand-in for the runtime library type com.galvedor.prop.ValueTypeProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.Value;

/**
 * A property naming a value type ({@link Value.Type}); its value is the type's name.
 */
public class ValueTypeProp extends GProp<String> {

	public ValueTypeProp() {
		super();
	}

	public ValueTypeProp(Atom atom) {
		super(atom);
	}

	public ValueTypeProp(Atom atom, Value.Type type) {
		super(atom, type != null ? type.name() : null);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { String.class };
	}

	@Override
	void validateValue(Object newValue) throws PropException {
		try {
			Value.Type.valueOf((String) newValue);
		}
		catch (IllegalArgumentException e) {
			throw new PropValidateException(this, "Unknown value type " + newValue);
		}
	}

	/**
	 * Sets the type; a failure is logged.
	 *
	 * @return true when set.
	 */
	public boolean setValueType(Value.Type type) {
		try {
			setPropValue(type != null ? type.name() : null);
			return true;
		}
		catch (PropException e) {
			severe("setValueType failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the type, or null.
	 */
	public Value.Type getValueType() {
		String v = getPropValue();
		return v != null ? Value.Type.valueOf(v) : null;
	}

}
