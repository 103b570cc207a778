// Stand-in for the runtime library type com.galvedor.prop.GradientProp (no registry serves it).
package com.galvedor.prop;

/**
 * A gradient property: a {@link GGradient}.
 */
public class GradientProp extends GProp<GGradient> {

	public GradientProp() {
		super();
	}

	public GradientProp(Atom atom) {
		super(atom);
	}

	public GradientProp(Atom atom, GGradient value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GGradient.class };
	}

	@Override
	public String toElementString(GGradient v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GGradient fromElementString(String s) {
		return GGradient.parse(s);
	}

	/**
	 * @return the value as CSS, or null.
	 */
	public String getCSSValue() {
		GGradient v = getPropValue();
		return v != null ? v.getCSSValue() : null;
	}
}
