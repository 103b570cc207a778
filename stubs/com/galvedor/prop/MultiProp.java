// Stand-in for the runtime library type com.galvedor.prop.MultiProp (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;

/**
 * A property of several values of one kind (e.g. the four sides of a box: top, right, bottom, left).
 * A null entry takes the value of the entry before it (the CSS shorthand rule).
 */
public abstract class MultiProp<VALUE> extends GProp<VALUE[]> {

	protected MultiProp() {
		super();
	}

	protected MultiProp(Atom atom) {
		super(atom);
	}

	protected MultiProp(Atom atom, VALUE[] value) {
		super(atom, value);
	}

	/**
	 * @return the entry as set (null when not set).
	 */
	public VALUE getRealPropValue(int index) {
		VALUE[] v = getPropValue();
		return v != null && index >= 0 && index < v.length ? v[index] : null;
	}

	/**
	 * @return the entry in effect: the entry set, else the nearest one set before it.
	 */
	public VALUE getPropValue(int index) {
		VALUE[] v = getPropValue();
		if (v == null) {
			return null;
		}
		for (int i = Math.min(index, v.length - 1); i >= 0; i--) {
			if (v[i] != null) {
				return v[i];
			}
		}
		return null;
	}

	abstract String entryToString(VALUE v);

	abstract VALUE entryFromString(String s);

	abstract VALUE[] newArray(int n);

	@Override
	public String toElementString(VALUE[] v) {
		if (v == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<>();
		for (VALUE e : v) {
			list.add(e != null ? "=" + entryToString(e) : "-");
		}
		return StringArrayProp.encodeList(list);
	}

	@Override
	public VALUE[] fromElementString(String s) {
		if (s == null) {
			return null;
		}
		ArrayList<String> list = StringArrayProp.decodeList(s);
		VALUE[] v = newArray(list.size());
		for (int i = 0; i < v.length; i++) {
			String e = list.get(i);
			v[i] = e.startsWith("=") ? entryFromString(e.substring(1)) : null;
		}
		return v;
	}

}
