// Stand-in for the runtime library type com.galvedor.prop.StringArrayProp (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;

/**
 * A list of texts.
 */
public class StringArrayProp extends GProp<ArrayList<String>> {

	public StringArrayProp() {
		super();
	}

	public StringArrayProp(Atom atom) {
		super(atom);
	}

	public StringArrayProp(Atom atom, ArrayList<String> value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { ArrayList.class };
	}

	@Override
	public String toElementString(ArrayList<String> v) {
		return v != null ? encodeList(v) : null;
	}

	@Override
	public ArrayList<String> fromElementString(String s) {
		return s != null ? decodeList(s) : null;
	}

	static String encodeList(java.util.List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(s.replace("\\", "\\\\").replace("\n", "\\n"));
		}
		return sb.toString();
	}

	static ArrayList<String> decodeList(String s) {
		ArrayList<String> list = new ArrayList<>();
		if (s.isEmpty()) {
			return list;
		}
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				cur.append(n == 'n' ? '\n' : n);
			}
			else if (c == '\n') {
				list.add(cur.toString());
				cur.setLength(0);
			}
			else {
				cur.append(c);
			}
		}
		list.add(cur.toString());
		return list;
	}

	/**
	 * @return the list (the value itself; an empty list when there is none).
	 */
	public ArrayList<String> getArrayList() {
		ArrayList<String> v = getPropValue();
		if (v == null) {
			v = new ArrayList<>();
			setPropValueIncognito(v);
		}
		return v;
	}

	/**
	 * @return the number of texts.
	 */
	public int size() {
		ArrayList<String> v = getPropValue();
		return v != null ? v.size() : 0;
	}

	/**
	 * Adds a text to the end of the list (value event).
	 */
	public void addString(String s) throws PropException {
		ArrayList<String> list = new ArrayList<>(getArrayList());
		list.add(s);
		setPropValue(list);
	}

	/**
	 * Empties the list (value event).
	 */
	public void clear() throws PropException {
		setPropValue(new ArrayList<>());
	}
}
