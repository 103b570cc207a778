// Stand-in for the runtime library type com.galvedor.prop.UnitProp (no registry serves it).
package com.galvedor.prop;

/**
 * A size property: a {@link GUnit}.
 */
public class UnitProp extends GProp<GUnit> {

	public UnitProp() {
		super();
	}

	public UnitProp(Atom atom) {
		super(atom);
	}

	public UnitProp(Atom atom, GUnit value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GUnit.class };
	}

	@Override
	public String toElementString(GUnit v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GUnit fromElementString(String s) {
		return GUnit.parse(s);
	}

	/**
	 * Sets the value; a failure (a disposed property) is logged.
	 */
	@Override
	public void setPropValue(GUnit v) {
		try {
			super.setPropValue(v);
		}
		catch (PropException e) {
			severe("setPropValue failed: " + e.getMessage());
		}
	}

	public GUnit getUnit() {
		return getPropValue();
	}

	/**
	 * @return the value as CSS, or null.
	 */
	public String getCSSValue() {
		GUnit v = getPropValue();
		return v != null ? v.getCSSValue() : null;
	}
}
