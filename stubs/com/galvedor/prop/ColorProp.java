// Stand-in for the runtime library type com.galvedor.prop.ColorProp (no registry serves it).
package com.galvedor.prop;

/**
 * A color property: a {@link GColor}.
 */
public class ColorProp extends GProp<GColor> {

	public ColorProp() {
		super();
	}

	public ColorProp(Atom atom) {
		super(atom);
	}

	public ColorProp(Atom atom, GColor value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GColor.class };
	}

	@Override
	public String toElementString(GColor v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GColor fromElementString(String s) {
		return GColor.parse(s);
	}

	/**
	 * @return the value as CSS, or null.
	 */
	public String getCSSValue() {
		GColor v = getPropValue();
		return v != null ? v.getCSSValue() : null;
	}
}
