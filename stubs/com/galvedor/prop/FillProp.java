// Stand-in for the runtime library type com.galvedor.prop.FillProp (no registry serves it).
package com.galvedor.prop;

/**
 * A fill property: a {@link GFill}.
 */
public class FillProp extends GProp<GFill> {

	public FillProp() {
		super();
	}

	public FillProp(Atom atom) {
		super(atom);
	}

	public FillProp(Atom atom, GFill value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GFill.class };
	}

	@Override
	public String toElementString(GFill v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GFill fromElementString(String s) {
		return GFill.parse(s);
	}
}
