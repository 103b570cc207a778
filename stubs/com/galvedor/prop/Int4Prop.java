// Stand-in for the runtime library type com.galvedor.prop.Int4Prop (no registry serves it).
package com.galvedor.prop;

/**
 * Up to four integers (top, right, bottom, left).
 */
public class Int4Prop extends MultiProp<Integer> {

	public Int4Prop() {
		super();
	}

	public Int4Prop(Atom atom) {
		super(atom);
	}

	public Int4Prop(Atom atom, Integer[] value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { Integer[].class };
	}

	@Override
	String entryToString(Integer v) {
		return v.toString();
	}

	@Override
	Integer entryFromString(String s) {
		return Integer.valueOf(s.trim());
	}

	@Override
	Integer[] newArray(int n) {
		return new Integer[n];
	}

}
