// Stand-in for the runtime library type com.galvedor.prop.StringMapProp (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of texts by key.
 */
public class StringMapProp extends GProp<LinkedHashMap<String, String>> {

	public StringMapProp() {
		super();
	}

	public StringMapProp(Atom atom) {
		super(atom);
	}

	public StringMapProp(Atom atom, LinkedHashMap<String, String> value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { LinkedHashMap.class };
	}

	@Override
	public String toElementString(LinkedHashMap<String, String> v) {
		return v != null ? encodeMap(v) : null;
	}

	@Override
	public LinkedHashMap<String, String> fromElementString(String s) {
		return s != null ? decodeMap(s) : null;
	}

	static String encodeMap(Map<String, String> map) {
		ArrayList<String> list = new ArrayList<>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			list.add(e.getKey());
			list.add(e.getValue() != null ? "=" + e.getValue() : "-");
		}
		return StringArrayProp.encodeList(list);
	}

	static LinkedHashMap<String, String> decodeMap(String s) {
		ArrayList<String> list = StringArrayProp.decodeList(s);
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < list.size(); i += 2) {
			String v = list.get(i + 1);
			map.put(list.get(i), v.startsWith("=") ? v.substring(1) : null);
		}
		return map;
	}

	/**
	 * @return the map (the value itself; an empty map when there is none).
	 */
	public LinkedHashMap<String, String> getHashMap() {
		LinkedHashMap<String, String> v = getPropValue();
		if (v == null) {
			v = new LinkedHashMap<>();
			setPropValueIncognito(v);
		}
		return v;
	}

	/**
	 * @return the text of the key, or null.
	 */
	public String getValue(String key) {
		return getHashMap().get(key);
	}

	/**
	 * Puts a text under a key (value event).
	 */
	public void put(String key, String value) throws PropTypeException {
		if (isDisposed()) {
			throw new PropTypeException(this, "Property " + getPropName() + " is disposed");
		}
		getHashMap().put(key, value);
		setChanged();
	}
}
