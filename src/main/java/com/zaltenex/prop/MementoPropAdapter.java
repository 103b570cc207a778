/*
 * Adapts a property container to the Eclipse IMemento API. Attribute values are stored as string
 * properties whose names carry a "v." prefix, and text data under a fixed name. Child mementos are
 * MementoPropCnr properties added under unique atoms built from "m". Typed getters parse the
 * stored string, and getAttributeKeys recovers keys by stripping the prefix.
 */
package com.zaltenex.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IMemento;

/**
 * An implement of IMemento based on a property container.
 */
public class MementoPropAdapter implements IMemento {

	/**
	 * All reads and writes go straight to this container; the adapter holds no other state.
	 */
	private final IPropCnr propCnr;

	public MementoPropAdapter(IPropCnr pPropCnr) {
		propCnr = pPropCnr;
	}

	/**
	 * Value(s) for the given key will be stored as 'v.'+key. This key mangling
	 * technique enables <code>getAttributeKeys()</code> to have no
	 * knowledge of other properties that may have been added to the
	 * property container.
	 */
	@Override
	public IMemento createChild(String pType) {
		return createChild(pType, null);
	}

	@Override
	public IMemento createChild(String pType, String pId) {
		// The type and id are written through the child's own setString before the child is added
		// here.
		MementoPropCnr child = new MementoPropCnr(propCnr.createUniqueAtom("m"));
		child.setString("type", pType);
		if (pId != null) {
			child.setString("id", pId);
		}
		propCnr.addProp2(child);
		return child;
	}

	@Override
	public IMemento getChild(String pType) {
		for (GProp prop : propCnr.getProps()) {
			// Returns the first child of that type in container order, or null.
			if ((prop instanceof MementoPropCnr) && (pType.equals(((MementoPropCnr) prop).getType()))) {
				return (MementoPropCnr) prop;
			}
		}
		return null;
	}

	@Override
	public IMemento[] getChildren() {
		List<IMemento> mementos = new ArrayList<>();
		for (GProp prop : propCnr.getProps()) {
			if (prop instanceof MementoPropCnr) {
				mementos.add((MementoPropCnr) prop);
			}
		}
		// Returns an empty array, never null, when there are no children.
		return mementos.toArray(new IMemento[mementos.size()]);
	}

	@Override
	public IMemento[] getChildren(String pType) {
		List<IMemento> mementos = new ArrayList<>();
		for (GProp prop : propCnr.getProps()) {
			if ((prop instanceof MementoPropCnr) && (pType.equals(((MementoPropCnr) prop).getType()))) {
				mementos.add((MementoPropCnr) prop);
			}
		}
		return mementos.toArray(new IMemento[mementos.size()]);
	}

	@Override
	public Float getFloat(String pKey) {
		// A missing key or an unparsable value yields null.
		String value = getString(pKey);
		if (value == null) return null;
		try {
			return Float.valueOf(value);
		} catch (NumberFormatException e) { }
		return null;
	}
	
	@Override
	public String getType() {
	    // Reads the attribute "type", stored as property "v.type"; a missing type reads as
	    // "unknown".
	    String type = getString("type");
	    return type != null ? type : "unknown";
	}
	
	@Override
	public String getID() {
	    // Unlike getType, this reads the unprefixed property "id".
	    return propCnr.getString("id");
	}

	@Override
	public Integer getInteger(String pKey) {
		String value = getString(pKey);
		try {
			// A missing key also yields null, because Integer.valueOf(null) throws
			// NumberFormatException.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) { }
		return null;
	}

	@Override
	public String getString(String pKey) {
		// Key "width" maps to property "v.width".
		return propCnr.getString("v." + pKey);
	}

	@Override
	public Boolean getBoolean(String pKey) {
		String value = getString(pKey);
		try {
			// Boolean.valueOf does not throw, and it treats null or any text other than "true"
			// (case ignored) as false, so a missing key returns FALSE.
			return Boolean.valueOf(value);
		} catch (NumberFormatException e) { }
		return null;
	}

	@Override
	public String getTextData() {
		return propCnr.getString("textData");
	}

	@Override
	public String[] getAttributeKeys() {
		List<String> result = new ArrayList<>();
		for (GProp prop : propCnr.getProps()) {
			String propName = prop.getPropName();
			// Properties without the prefix, such as textData or child mementos, are not
			// attributes; "v.width" yields the key width.
			if (propName.startsWith("v.")) {
				result.add(propName.substring(2));
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public void putFloat(String pKey, float pValue) {
		propCnr.setString("v." + pKey, Float.toString(pValue));
	}

	@Override
	public void putInteger(String pKey, int pValue) {
		propCnr.setString("v." + pKey, Integer.toString(pValue));
	}

	@Override
	public void putMemento(IMemento pMemento) {
		// Copies attributes only; the source's text data and children are not transferred.
		for (String key : pMemento.getAttributeKeys()) {
			putString(key, pMemento.getString(key));
		}
	}

	@Override
	public void putString(String pKey, String pValue) {
		// A null value removes the attribute instead of storing it.
		if (pValue != null) {
			propCnr.setString("v." + pKey, pValue);
		} else {
			propCnr.removeProp2("v." + pKey);
		}
	}

	@Override
	public void putBoolean(String pKey, boolean pValue) {
		propCnr.setString("v." + pKey, Boolean.toString(pValue));
	}

	@Override
	public void putTextData(String pData) {
		// Null removes the stored text data rather than writing it.
		if (pData != null) {
			propCnr.setString("textData", pData);
		} else {
			propCnr.removeProp2("textData");
		}
	}
}
