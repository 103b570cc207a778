// Stand-in for the runtime library type com.galvedor.prop.ui.device.GThemes (no registry serves it).
package com.galvedor.prop.ui.device;

import java.util.Arrays;

import com.galvedor.prop.ui.device.UIThemes.Name;

/**
 * A choice of UI themes: for desktop, mobile or both, and for each kind the themes chosen (null
 * for all themes of that kind). Its text form ({@link #dataToString()}) is
 * "desktop:flat,dbootstrap;mobile:*" ("*" for all themes, a kind left out when not chosen; the
 * desktop themes of a mobile-only choice are written as "base:flat").
 */
public final class GThemes {

	/** Kind: both desktop and mobile. */
	private static final int BOTH = -1;
	/** Kind: desktop. */
	private static final int DESKTOP = 0;
	/** Kind: mobile. */
	private static final int MOBILE = 1;

	public static final GThemes DEFAULT_DESKTOP = from(DESKTOP, new Name[] { UIThemes.DEFAULT_DESKTOP_NAME }, null);
	public static final GThemes DEFAULT_MOBILE = from(MOBILE, new Name[] { UIThemes.DEFAULT_DESKTOP_NAME }, new Name[] { UIThemes.DEFAULT_MOBILE_NAME });

	private final int kind;
	private final Name[] desktop;
	private final Name[] mobile;

	private GThemes(int kind, Name[] desktop, Name[] mobile) {
		this.kind = kind;
		this.desktop = desktop;
		this.mobile = mobile;
	}

	/**
	 * @param kind -1 desktop and mobile, 0 desktop, 1 mobile.
	 * @param desktop the desktop themes, null for all.
	 * @param mobile the mobile themes, null for all.
	 */
	public static GThemes from(int kind, Name[] desktop, Name[] mobile) {
		return new GThemes(kind, desktop != null ? desktop.clone() : null, mobile != null ? mobile.clone() : null);
	}

	/**
	 * Reads the text form ({@link #dataToString()}).
	 *
	 * @throws IllegalArgumentException when the text is not of that form.
	 */
	public static GThemes from(String text) {
		boolean hasDesktop = false;
		boolean hasMobile = false;
		Name[] desktop = null;
		Name[] mobile = null;
		for (String part : text.trim().split(";")) {
			int colon = part.indexOf(':');
			if (colon < 0) {
				throw new IllegalArgumentException("Not a themes value: " + text);
			}
			String kind = part.substring(0, colon).trim();
			Name[] names = parseNames(part.substring(colon + 1), text);
			if (kind.equals("desktop")) {
				hasDesktop = true;
				desktop = names;
			}
			else if (kind.equals("base")) {
				desktop = names;
			}
			else if (kind.equals("mobile")) {
				hasMobile = true;
				mobile = names;
			}
			else {
				throw new IllegalArgumentException("Not a themes value: " + text);
			}
		}
		if (!hasMobile && !hasDesktop) {
			throw new IllegalArgumentException("Not a themes value: " + text);
		}
		return new GThemes(hasDesktop && hasMobile ? BOTH : hasMobile ? MOBILE : DESKTOP, desktop, mobile);
	}

	private static Name[] parseNames(String list, String text) {
		list = list.trim();
		if (list.equals("*")) {
			return null;
		}
		if (list.isEmpty()) {
			return new Name[0];
		}
		String[] parts = list.split(",");
		Name[] names = new Name[parts.length];
		for (int i = 0; i < parts.length; i++) {
			names[i] = UIThemes.getTheme(parts[i].trim());
			if (names[i] == null) {
				throw new IllegalArgumentException("Unknown theme " + parts[i].trim() + " in " + text);
			}
		}
		return names;
	}

	public boolean isDesktop() {
		return kind == BOTH || kind == DESKTOP;
	}

	public boolean isMobile() {
		return kind == BOTH || kind == MOBILE;
	}

	/**
	 * @return the desktop themes, null for all.
	 */
	public Name[] getDesktopThemes() {
		return desktop != null ? desktop.clone() : null;
	}

	/**
	 * @return the mobile themes, null for all.
	 */
	public Name[] getMobileThemes() {
		return mobile != null ? mobile.clone() : null;
	}

	/**
	 * @return true when the theme is chosen.
	 */
	public boolean contains(Name name) {
		if (name.isMobile ? !isMobile() : !isDesktop()) {
			return false;
		}
		Name[] names = name.isMobile ? mobile : desktop;
		return names == null || Arrays.asList(names).contains(name);
	}

	/**
	 * @return the text form of the choice.
	 */
	public String dataToString() {
		StringBuilder sb = new StringBuilder();
		if (isDesktop()) {
			sb.append("desktop:").append(namesToString(desktop, ","));
		}
		else if (desktop != null) {
			sb.append("base:").append(namesToString(desktop, ","));
		}
		if (isMobile()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append("mobile:").append(namesToString(mobile, ","));
		}
		return sb.toString();
	}

	private static String namesToString(Name[] names, String separator) {
		if (names == null) {
			return "*";
		}
		StringBuilder sb = new StringBuilder();
		for (Name n : names) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(n.name);
		}
		return sb.toString();
	}

	/**
	 * @return the themes as the client takes them: the desktop theme names, a comma, the mobile theme
	 *         names (names separated by spaces).
	 */
	public String toClientThemesString() {
		Name[] d = desktop != null ? desktop : UIThemes.getAllDesktopThemes();
		Name[] m = !isMobile() ? UIThemes.NONE : mobile != null ? mobile : UIThemes.getAllMobileThemes();
		return namesToString(d, " ") + "," + namesToString(m, " ");
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GThemes o && o.kind == kind && Arrays.equals(o.desktop, desktop) && Arrays.equals(o.mobile, mobile);
	}

	@Override
	public int hashCode() {
		return kind * 31 * 31 + Arrays.hashCode(desktop) * 31 + Arrays.hashCode(mobile);
	}

	@Override
	public String toString() {
		return dataToString();
	}
}
