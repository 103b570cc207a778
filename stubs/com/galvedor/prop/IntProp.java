// Stand-in for the runtime library type com.galvedor.prop.IntProp (no registry serves it).
package com.galvedor.prop;

/**
 * An integer property.
 */
public class IntProp extends GProp<Integer> {

	public IntProp() {
		super();
	}

	public IntProp(Atom atom) {
		super(atom);
	}

	/**
	 * @throws PropValidateException when the property refuses the value.
	 */
	public IntProp(Atom atom, Integer value) throws PropValidateException {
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
		return new Class<?>[] { Integer.class };
	}

	@Override
	public String toElementString(Integer v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public Integer fromElementString(String s) {
		return s != null && !s.isBlank() ? Integer.valueOf(s.trim()) : null;
	}

	/**
	 * @return the value, 0 when null.
	 */
	public int getInt() {
		return getInt(0);
	}

	/**
	 * @return the value, def when null.
	 */
	public int getInt(int def) {
		Integer v = getPropValue();
		return v != null ? v : def;
	}

	public void setPropValue(int v) throws PropException {
		setPropValue(Integer.valueOf(v));
	}

}
