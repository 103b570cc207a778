// Stand-in for the runtime library type com.galvedor.prop.ModuleApp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.text.IKStringInfoProvider;

/**
 * The application settings of a module: localization, languages, default text table, selector, CSS
 * files, start VirtualSpace.
 */
public class ModuleApp extends PropCnr {

	static final Atom LANGUAGES = Atom.get("languages");
	static final Atom CSS_FILES = Atom.get("cssFiles");
	static final Atom DEFAULT_TEXT_TABLE = Atom.get("defaultTextTable");

	public ModuleApp() {
		super();
	}

	public ModuleApp(Atom atom) {
		super(atom);
	}

	/**
	 * @return true when the application is localized (texts from text tables).
	 */
	public boolean isAppLocalized() {
		return getBool("localized", false);
	}

	/**
	 * @return the configured languages (created when missing).
	 */
	public AppLanguages getConfiguredLanguages() {
		AppLanguages l = getProp(LANGUAGES, AppLanguages.class);
		if (l == null) {
			l = new AppLanguages(LANGUAGES);
			addProp2(l);
		}
		return l;
	}

	/**
	 * @return the selector of the application, or null.
	 */
	public SelectorReference getSelectorReference() {
		return getProp(Atom.SELECTOR, SelectorReference.class);
	}

	/**
	 * @return the references to the application's own CSS files, or null.
	 */
	public CSSAssetReferences getCSSAssetReferences() {
		return getProp(CSS_FILES, CSSAssetReferences.class);
	}

	/**
	 * @return the default text table, or null when none is set or found.
	 */
	public TextTable getTextTable() {
		TextTableReference ref = getProp(DEFAULT_TEXT_TABLE, TextTableReference.class);
		if (ref == null) {
			return null;
		}
		TextTable t = ref.getTargetReference();
		if (t == null && ref.getString() != null) {
			GProp<?> p = ref.getPropFromReference(ref.getString());
			t = p instanceof TextTable tt ? tt : null;
		}
		return t;
	}

	/**
	 * @return the themes the application offers ("appThemes"; the default desktop themes when not set).
	 */
	public GThemes getApplicationThemes() {
		return themes("appThemes");
	}

	/**
	 * @return the themes used when none is chosen ("defaultThemes"; the default desktop themes when not
	 *         set).
	 */
	public GThemes getDefaultThemes() {
		return themes("defaultThemes");
	}

	private GThemes themes(String name) {
		String s = getString(name);
		if (s != null && !s.isEmpty()) {
			try {
				return GThemes.from(s);
			}
			catch (IllegalArgumentException e) {
				severe("Invalid themes in " + name + ": " + s);
			}
		}
		return GThemes.DEFAULT_DESKTOP;
	}

	/**
	 * Sends the application's own CSS to a client. The client is a renderer; its stand-in applies no
	 * custom CSS, so nothing is sent.
	 */
	public void sendCustomCSS(IKStringInfoProvider provider, ITransactionCreator creator, ITransactionSender sender) {
	}

	/**
	 * @return a deep copy (see {@link PropCnr#clone()}).
	 */
	@Override
	public ModuleApp clone() {
		try {
			return (ModuleApp) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
