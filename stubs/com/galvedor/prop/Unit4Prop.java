// Stand-in for the runtime library type com.galvedor.prop.Unit4Prop (no registry serves it).
package com.galvedor.prop;

/**
 * Up to four sizes (top, right, bottom, left).
 */
public class Unit4Prop extends MultiProp<GUnit> {

	public Unit4Prop() {
		super();
	}

	public Unit4Prop(Atom atom) {
		super(atom);
	}

	public Unit4Prop(Atom atom, GUnit[] value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GUnit[].class };
	}

	@Override
	String entryToString(GUnit v) {
		return v.getString();
	}

	@Override
	GUnit entryFromString(String s) {
		return GUnit.parse(s);
	}

	@Override
	GUnit[] newArray(int n) {
		return new GUnit[n];
	}

}
