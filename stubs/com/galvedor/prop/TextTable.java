// Stand-in for the runtime library type com.galvedor.prop.TextTable (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Locale;

import com.galvedor.text.KString;

/**
 * A table of texts: each {@link KStringProp} child is one entry (named by its ID). Settings are kept
 * as children too: description ({@link Atom#DESCR}), language code ({@link Atom#LANG}), the table it
 * derives from ({@link Atom#DERIVES}, a {@link TextTableReference}) and the flags "$mustDefine",
 * "$verify", "$autoXlateFrom" and "$autoXlateTo".
 */
public class TextTable extends PropCnr {

	public TextTable() {
		super();
	}

	public TextTable(Atom atom) {
		super(atom);
	}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * @return the language code of the table, or null.
	 */
	public String getLanguageCode() {
		return getString(Atom.LANG);
	}

	public boolean hasLanguageCode() {
		String code = getLanguageCode();
		return code != null && !code.isEmpty();
	}

	/**
	 * @return the name of the table's language (e.g. "English" for "en"), or null when no code is set.
	 */
	public String getLanguageDescription() {
		if (!hasLanguageCode()) {
			return null;
		}
		Locale locale = Locale.forLanguageTag(getLanguageCode().replace('_', '-'));
		String name = locale.getDisplayName(Locale.ENGLISH);
		return name.isEmpty() ? getLanguageCode() : name;
	}

	/**
	 * @return the reference name of the table this one derives from, or null.
	 */
	public String getDerivesReference() {
		TextTableReference ref = getProp(Atom.DERIVES, TextTableReference.class);
		return ref != null ? ref.getString() : null;
	}

	/**
	 * @return the table this one derives from, or null when none (or not found).
	 */
	public TextTable getDerives() {
		TextTableReference ref = getProp(Atom.DERIVES, TextTableReference.class);
		if (ref == null || ref.getString() == null) {
			return null;
		}
		TextTable t = ref.getTargetReference();
		if (t == null) {
			GProp<?> p = ref.getPropFromReference(ref.getString());
			t = p instanceof TextTable tt ? tt : null;
		}
		return t;
	}

	public boolean isTableDerived() {
		return getProp(Atom.DERIVES, TextTableReference.class) != null;
	}

	/**
	 * @return the tables of the same tree that derive from this one.
	 */
	public TextTable[] getDerivedTextTables() {
		ArrayList<TextTable> list = new ArrayList<>();
		PropCnr root = getRootParent();
		if (root != null) {
			for (TextTable t : root.getAllProps(TextTable.class, true)) {
				if (t != this && t.getDerives() == this) {
					list.add(t);
				}
			}
		}
		return list.toArray(new TextTable[list.size()]);
	}

	/**
	 * @return true when a derived table must define every entry of this one.
	 */
	public boolean mustDefineDerivedEntries() {
		return getBool("$mustDefine", false);
	}

	public boolean isEntryVerificationEnabled() {
		return getBool("$verify", false);
	}

	public boolean isAutomaticTranslationFromTableEnabled() {
		return getBool("$autoXlateFrom", false);
	}

	public boolean isAutomaticTranslationToTableEnabled() {
		return getBool("$autoXlateTo", false);
	}

	/**
	 * @return the entry of that ID in this table, or null.
	 */
	public KStringProp getTextProp(String id) {
		return getProp(id, KStringProp.class);
	}

	/**
	 * @return the text of that ID: from this table, else from the table it derives from; null when none
	 *         has it.
	 */
	public KString getText(String id) {
		java.util.Set<TextTable> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (TextTable t = this; t != null && !seen.contains(t); t = t.getDerives()) {
			seen.add(t);
			KStringProp p = t.getTextProp(id);
			if (p != null && p.getKString() != null) {
				return p.getKString();
			}
		}
		return null;
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public TextTable clone() {
		try {
			return (TextTable) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
