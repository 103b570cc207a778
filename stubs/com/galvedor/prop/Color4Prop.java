// Stand-in for the runtime library type com.galvedor.prop.Color4Prop (no registry serves it).
package com.galvedor.prop;

/**
 * Up to four colors (top, right, bottom, left).
 */
public class Color4Prop extends MultiProp<GColor> {

	public Color4Prop() {
		super();
	}

	public Color4Prop(Atom atom) {
		super(atom);
	}

	public Color4Prop(Atom atom, GColor[] value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GColor[].class };
	}

	@Override
	String entryToString(GColor v) {
		return v.getString();
	}

	@Override
	GColor entryFromString(String s) {
		return GColor.parse(s);
	}

	@Override
	GColor[] newArray(int n) {
		return new GColor[n];
	}

}
