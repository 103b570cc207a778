// Stand-in for the runtime library type com.galvedor.prop.FontProp (no registry serves it).
package com.galvedor.prop;

/**
 * A font property: a {@link GFont}.
 */
public class FontProp extends GProp<GFont> {

	public FontProp() {
		super();
	}

	public FontProp(Atom atom) {
		super(atom);
	}

	public FontProp(Atom atom, GFont value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GFont.class };
	}

	@Override
	public String toElementString(GFont v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GFont fromElementString(String s) {
		return GFont.parse(s);
	}
}
