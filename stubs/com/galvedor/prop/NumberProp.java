// Stand-in for the runtime library type com.galvedor.prop.NumberProp (no registry serves it).
package com.galvedor.prop;

/**
 * A decimal number property.
 */
public class NumberProp extends GProp<Double> {

	public NumberProp() {
		super();
	}

	public NumberProp(Atom atom) {
		super(atom);
	}

	/**
	 * @throws PropValidateException when the property refuses the value.
	 */
	public NumberProp(Atom atom, Double value) throws PropValidateException {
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
		return new Class<?>[] { Double.class };
	}

	@Override
	public String toElementString(Double v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public Double fromElementString(String s) {
		return s != null && !s.isBlank() ? Double.valueOf(s.trim()) : null;
	}

	/**
	 * @return the value, def when null.
	 */
	public double getDouble(double def) {
		Double v = getPropValue();
		return v != null ? v : def;
	}

}
