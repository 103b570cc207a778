// Stand-in for the runtime library type com.galvedor.prop.FolderURIPropCnr (no registry serves it).
package com.galvedor.prop;

import com.galvedor.prop.ui.device.GThemes;

/**
 * A container standing for a folder; its settings are its {@link Atom#SETTINGS} child.
 */
public class FolderURIPropCnr extends PropCnr {

	private java.net.URI uri;

	public FolderURIPropCnr() {
		super();
	}

	public FolderURIPropCnr(Atom atom) {
		super(atom);
	}

	/**
	 * @param uri where the folder is (may be null).
	 */
	public FolderURIPropCnr(Atom atom, java.net.URI uri) {
		super(atom);
		this.uri = uri;
	}

	@Override
	public boolean isPropFolder() {
		return true;
	}

	/**
	 * @return the settings of the folder, or null.
	 */
	public FolderSettingsProp getSettings() {
		return getProp(Atom.SETTINGS, FolderSettingsProp.class);
	}

	/**
	 * @param themes the themes asked for.
	 * @return the themes allowed: the mask of the nearest folder (this or above) whose settings limit
	 *         them, or null when none does.
	 */
	public GThemes getThemesMask(GThemes themes) {
		for (PropCnr p = this; p != null; p = p.getParent()) {
			if (p instanceof FolderURIPropCnr f && f.getSettings() != null) {
				GThemes mask = f.getSettings().getThemesMask();
				if (mask != null) {
					return mask;
				}
			}
		}
		return null;
	}

	/**
	 * @return true when the folder's settings name a selector.
	 */
	public boolean hasSelector() {
		FolderSettingsProp s = getSettings();
		return s != null && s.getProp(Atom.SELECTOR) != null;
	}

}
