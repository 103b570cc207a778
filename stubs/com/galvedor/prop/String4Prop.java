// Stand-in for the runtime library type com.galvedor.prop.String4Prop (no registry serves it).
package com.galvedor.prop;

/**
 * Up to four texts (top, right, bottom, left).
 */
public class String4Prop extends MultiProp<String> {

	public String4Prop() {
		super();
	}

	public String4Prop(Atom atom) {
		super(atom);
	}

	public String4Prop(Atom atom, String[] value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { String[].class };
	}

	@Override
	String entryToString(String v) {
		return v;
	}

	@Override
	String entryFromString(String s) {
		return s;
	}

	@Override
	String[] newArray(int n) {
		return new String[n];
	}

}
