/*
 * Adapts a property container to Eclipse's IMemento, so that memento reads and writes land in the
 * property tree. Each memento attribute is a string property named "v." plus the key. The type, id
 * and text data use the fixed names "type", "id" and "textData", which keeps them out of
 * getAttributeKeys. Child mementos are nested MementoPropCnr props, found again by scanning
 * getProps in order. getFloat and getInteger answer null when the stored text does not parse.
 */
package com.zaltenex.prop;

import com.galvedor.RunMode;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.ui.IMemento;
import org.w3c.dom.Element;

public class MementoPropCnr extends PropCnr implements IMemento {

	/**
	 * When true, equalsTree reports any other MementoPropCnr as equal without descending into it;
	 * both constructors turn it on.
	 */
	private boolean saveComparison;

	// // Constructor ////////////////////////////////////////////////////////

	public MementoPropCnr() {
		setSaveComparison(true);
	}

	public MementoPropCnr(final Atom atom) {
		super(atom);
		setPropForEditor(true);
		setSaveComparison(true);
	}

	protected boolean isPropPrivateAtCreation() {
		return true;
	}

	@Override
	protected boolean shouldCreateProps(final Element element) {
		// Child props are created from an element only in designer run mode, and then only if the
		// inherited check also agrees.
		return RunMode.isDesignerRunMode() && super.shouldCreateProps(element);
	}

	public void setSaveComparison(final boolean value) {
		saveComparison = value;
	}

	@Override
	protected Object equalsTree(final PropCnr cnr, final int maxLevel) {
		// Returning null stands for "equal" here, so while saveComparison is set, a memento
		// subtree never counts as a difference against another memento.
		if (saveComparison && cnr instanceof MementoPropCnr) {
			return null; // treated as equal (when saveComparison)
		}
		else {
			return super.equalsTree(cnr, maxLevel);
		}
	}

	// // IMemento ///////////////////////////////////////////////////////////

	@Override
	public IMemento createChild(final String type) {
		return createChild(type, null);
	}

	public IMemento createChild(final String type, final String id) {
		// Each child gets its own atom from createUniqueAtom("m"). The type is always stored, but
		// the id only when one is given.
		final MementoPropCnr cnr = new MementoPropCnr(createUniqueAtom("m")); //$NON-NLS-1$

		cnr.setString("type", type); //$NON-NLS-1$
		if (id != null) {
			cnr.setString("id", id); //$NON-NLS-1$
		}
		addProp2(cnr);
		return cnr;
	}

	@Override
	public IMemento getChild(final String type) {
		// Returns the first child in prop order whose type matches. A child without a stored type
		// reports "unknown" and matches only that string.
		for (final GProp<?> prop : getProps()) {
			if (prop instanceof MementoPropCnr) {
				final MementoPropCnr cnr = (MementoPropCnr) prop;

				if (type.equals(cnr.getType())) {
					return cnr;
				}
			}
		}
		return null;
	}

	public IMemento[] getChildren() {
		final ArrayList<MementoPropCnr> list = new ArrayList<MementoPropCnr>();

		for (final GProp<?> prop : getProps()) {
			if (prop instanceof MementoPropCnr) {
				final MementoPropCnr cnr = (MementoPropCnr) prop;

				list.add(cnr);
			}
		}
		return list.toArray(new IMemento[list.size()]);
	}

	public IMemento[] getChildren(final String type) {
		final ArrayList<MementoPropCnr> list = new ArrayList<MementoPropCnr>();

		for (final GProp<?> prop : getProps()) {
			if (prop instanceof MementoPropCnr) {
				final MementoPropCnr cnr = (MementoPropCnr) prop;

				if (type.equals(cnr.getType())) {
					list.add(cnr);
				}
			}
		}
		return list.toArray(new IMemento[list.size()]);
	}

	/**
	 * A null stored value gives null before parsing, and text that Float.valueOf rejects, such as
	 * "abc", also gives null.
	 */
	public Float getFloat(final String key) {
		final String value = super.getString("v." + key); //$NON-NLS-1$

		if (value == null) {
			return null;
		}
		try {
			return Float.valueOf(value);
		}
		catch (final NumberFormatException exc) {
			return null;
		}
	}

	public String getType() {
		final String type = super.getString("type"); //$NON-NLS-1$

		return type != null ? type : "unknown"; //$NON-NLS-1$
	}

	public String getID() {
		return super.getString("id"); //$NON-NLS-1$
	}

	@Override
	public Integer getInteger(final String key) {
		// A missing value needs no separate check: Integer.valueOf(null) throws
		// NumberFormatException, which is caught, so it also gives null.
		final String value = super.getString("v." + key); //$NON-NLS-1$

		try {
			return Integer.valueOf(value);
		}
		catch (final NumberFormatException exc) {
			return null;
		}
	}

	@Override
	public String getString(final String key) {
		return super.getString("v." + key); //$NON-NLS-1$
	}

	@Override
	public Boolean getBoolean(final String key) {
		final String value = super.getString("v." + key); //$NON-NLS-1$

		try {
			// Boolean.valueOf never throws, so any stored text other than a case-insensitive
			// "true", including a missing value, comes back as Boolean.FALSE.
			return Boolean.valueOf(value);
		}
		catch (final NumberFormatException exc) {
			return null;
		}
	}

	public String getTextData() {
		return super.getString("textData"); //$NON-NLS-1$
	}

	@Override
	public String[] getAttributeKeys() {
		final ArrayList<String> list = new ArrayList<String>();

		for (final GProp<?> prop : getProps()) {
			final String name = prop.getPropName();

			// Only "v." props count as attributes, and the prefix is cut off, so "v.width" is
			// reported as "width".
			if (name.startsWith("v.")) { //$NON-NLS-1$
				list.add(name.substring(2));
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public void putFloat(final String key, final float f) {
		setString("v." + key, Float.toString(f)); //$NON-NLS-1$
	}

	@Override
	public void putInteger(final String key, final int n) {
		setString("v." + key, Integer.toString(n)); //$NON-NLS-1$
	}

	/**
	 * Copies only the other memento's attributes, as strings; its type, id, children and text data
	 * are not transferred.
	 */
	public void putMemento(final IMemento memento) {
		for (final String key : memento.getAttributeKeys()) {
			putString(key, memento.getString(key));
		}
	}

	@Override
	public void putString(final String key, final String value) {
		// A null value deletes the attribute instead of storing it, so a later getString on that
		// key finds no "v." prop.
		if (value != null)
			setString("v." + key, value); //$NON-NLS-1$
		else
			removeProp2("v." + key); //$NON-NLS-1$
	}

	@Override
	public void putBoolean(final String key, final boolean value) {
		setString("v." + key, Boolean.toString(value)); //$NON-NLS-1$
	}

	public void putTextData(final String data) {
		if (data != null)
			setString("textData", data); //$NON-NLS-1$
		else
			removeProp2("textData"); //$NON-NLS-1$
	}

}
