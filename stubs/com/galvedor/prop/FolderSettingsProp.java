// Stand-in for the runtime library type com.galvedor.prop.FolderSettingsProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.prop.ui.device.GThemes;

/**
 * The settings of a folder (its {@link Atom#SETTINGS} child): e.g. the selector that decides when the
 * folder's panels apply ({@link Atom#SELECTOR}, a {@link SelectorReference}) and the themes they are
 * limited to ({@link Atom#THEMES}, in the text form of {@link GThemes}).
 */
public class FolderSettingsProp extends PropCnr {

	public FolderSettingsProp() {
		super();
	}

	public FolderSettingsProp(Atom atom) {
		super(atom);
	}

	/**
	 * @return true when any setting is made.
	 */
	public boolean hasSettings() {
		return getPropCount() > 0;
	}

	/**
	 * @return the themes the folder's panels are limited to ({@link Atom#THEMES}), or null when not limited.
	 */
	public GThemes getThemesMask() {
		String s = getString(Atom.THEMES);
		return s != null && !s.isEmpty() ? GThemes.from(s) : null;
	}

	/**
	 * @return the selector of the folder, or null when none is set or found.
	 */
	public Selector getSelector() {
		SelectorReference ref = getProp(Atom.SELECTOR, SelectorReference.class);
		if (ref == null || ref.getString() == null) {
			return null;
		}
		Selector s = ref.getTargetReference();
		if (s == null) {
			GProp<?> p = ref.getPropFromReference(ref.getString());
			s = p instanceof Selector sel ? sel : null;
		}
		return s;
	}

}
