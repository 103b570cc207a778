// Stand-in for the runtime library type com.galvedor.prop.ui.device.UIThemes (no registry serves it).
package com.galvedor.prop.ui.device;

import java.util.ArrayList;

/**
 * The UI themes a panel can be shown with: desktop themes and mobile themes, each with the
 * stylesheets the client loads for it.
 */
public class UIThemes {

	/**
	 * A theme: its name (as the client knows it), description, kind and stylesheets (below the
	 * Dojo root).
	 */
	public enum Name {
		DESKTOP_FLAT("flat", "Flat", false, "dijit/themes/flat/flat.css"),
		DESKTOP_DBOOTSTRAP("dbootstrap", "Bootstrap", false, "dbootstrap/theme/dbootstrap/dbootstrap.css"),
		MOBILE_IOS_7("ios7", "iOS 7", true, "dojox/mobile/themes/ios7/ios7.css");

		public final String name;
		public final String description;
		public final boolean isMobile;
		private final String[] css;

		Name(String name, String description, boolean isMobile, String... css) {
			this.name = name;
			this.description = description;
			this.isMobile = isMobile;
			this.css = css;
		}

		/**
		 * @return the addresses of the stylesheets of the theme.
		 */
		public String[] getFullPathCSS() {
			String[] paths = new String[css.length];
			for (int i = 0; i < css.length; i++) {
				paths[i] = "/$dojo.root$/" + css[i];
			}
			return paths;
		}
	}

	public static final Name DEFAULT_DESKTOP_NAME = Name.DESKTOP_FLAT;
	public static final Name DEFAULT_MOBILE_NAME = Name.MOBILE_IOS_7;

	/** The flat desktop theme alone. */
	public static final Name[] FLAT = { Name.DESKTOP_FLAT };

	/** No theme. */
	public static final Name[] NONE = {};

	/**
	 * @return the theme of that name, or null.
	 */
	public static Name getTheme(String name) {
		for (Name n : Name.values()) {
			if (n.name.equals(name)) {
				return n;
			}
		}
		return null;
	}

	public static Name[] getAllDesktopThemes() {
		return getAll(false);
	}

	public static Name[] getAllMobileThemes() {
		return getAll(true);
	}

	private static Name[] getAll(boolean mobile) {
		ArrayList<Name> list = new ArrayList<>();
		for (Name n : Name.values()) {
			if (n.isMobile == mobile) {
				list.add(n);
			}
		}
		return list.toArray(new Name[list.size()]);
	}
}
