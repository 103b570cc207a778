// Stand-in for the runtime library type com.galvedor.prop.AppLanguages (no registry serves it).
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The languages an application is offered in: the default language code and the language
 * definitions ({@link Atom#LANG}), each "code&lt;TAB&gt;other codes or wildcards, comma separated".
 */
public class AppLanguages extends PropCnr {

	/**
	 * The definitions read: the definition index by language code and by wildcard, and the errors found.
	 */
	public static class Data {

		public final LinkedHashMap<String, Integer> languageCodeMap = new LinkedHashMap<>();
		public final LinkedHashMap<String, Integer> wildCardMap = new LinkedHashMap<>();
		public final ArrayList<String> errors = new ArrayList<>();

	}

	private Data data;

	public AppLanguages() {
		super();
	}

	public AppLanguages(Atom atom) {
		super(atom);
	}

	/**
	 * @return the default language code, or null.
	 */
	public String getDefaultLanguageCode() {
		return getString(Atom.DEFAULT);
	}

	public void setDefaultLanguageCode(String code) throws PropException {
		GProp<?> p = getProp(Atom.DEFAULT);
		if (code == null) {
			if (p != null) {
				removeProp(p);
			}
		}
		else if (p instanceof StringProp s) {
			s.setPropValue(code);
		}
		else {
			if (p != null) {
				removeProp(p);
			}
			addProp(new StringProp(Atom.DEFAULT, code));
		}
	}

	/**
	 * @return the language definitions (created when missing).
	 */
	public StringArrayProp getLanguageDefinitions() {
		StringArrayProp p = getProp(Atom.LANG, StringArrayProp.class);
		if (p == null) {
			p = new StringArrayProp(Atom.LANG, new ArrayList<>());
			addProp2(p);
		}
		return p;
	}

	/**
	 * @return the definitions read (read again after a change).
	 */
	public synchronized Data getData() {
		if (data == null) {
			Data d = new Data();
			StringArrayProp defs = getProp(Atom.LANG, StringArrayProp.class);
			if (defs != null) {
				int index = 0;
				for (String def : defs.getArrayList()) {
					int tab = def.indexOf('\t');
					String code = tab >= 0 ? def.substring(0, tab) : def;
					put(d, code, index);
					if (tab >= 0) {
						for (String other : def.substring(tab + 1).split(",")) {
							String o = other.trim();
							if (!o.isEmpty()) {
								put(d, o, index);
							}
						}
					}
					index++;
				}
			}
			data = d;
		}
		return data;
	}

	private static void put(Data d, String code, int index) {
		boolean wild = code.indexOf('*') >= 0 || code.indexOf('?') >= 0;
		LinkedHashMap<String, Integer> map = wild ? d.wildCardMap : d.languageCodeMap;
		Integer prev = map.putIfAbsent(code, index);
		if (prev != null && prev != index) {
			d.errors.add("The language code '" + code + "' is defined more than once");
		}
	}

	@Override
	public void onEventSelf(com.galvedor.event.GEvent event) {
		synchronized (this) {
			data = null;
		}
		super.onEventSelf(event);
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public AppLanguages clone() {
		try {
			AppLanguages c = (AppLanguages) super.clone();
			c.data = null;
			return c;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
