// Stand-in for the runtime library type com.galvedor.prop.BoolProp (no registry serves it).
package com.galvedor.prop;

/**
 * A true/false property.
 */
public class BoolProp extends GProp<Boolean> {

	public BoolProp() {
		super();
	}

	public BoolProp(Atom atom) {
		super(atom);
	}

	public BoolProp(Atom atom, Boolean value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { Boolean.class };
	}

	@Override
	public String toElementString(Boolean v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public Boolean fromElementString(String s) {
		return s != null ? Boolean.valueOf(s.trim()) : null;
	}

	/**
	 * @return the value, false when null.
	 */
	public boolean getBool() {
		return getBool(false);
	}

	/**
	 * @return the value, def when null.
	 */
	public boolean getBool(boolean def) {
		Boolean v = getPropValue();
		return v != null ? v : def;
	}

	/**
	 * Sets the value; a failure (a disposed property) is logged.
	 */
	public void setPropValue(boolean v) {
		try {
			setPropValue(Boolean.valueOf(v));
		}
		catch (PropException e) {
			severe("setPropValue failed: " + e.getMessage());
		}
	}

}
