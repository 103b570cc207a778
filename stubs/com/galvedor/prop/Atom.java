// Stand-in for the runtime library type com.galvedor.prop.Atom (no registry serves it).
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a property in its container. Atoms are interned: one instance per name, so they compare
 * by identity as well as by equals.
 */
public final class Atom implements Comparable<Atom> {

	private static final ConcurrentHashMap<String, Atom> ATOMS = new ConcurrentHashMap<>();

	public static final Atom ACTION = get("action");
	public static final Atom ACTORS = get("actors");
	public static final Atom ALIGN = get("align");
	public static final Atom APPS = get("apps");
	public static final Atom ATOM_ON_UI_ACTION = get("$OnUIAction");
	public static final Atom ATOM_ON_UI_BACK = get("$OnUIBack");
	public static final Atom ATOM_ON_UI_CONNECT = get("$OnUIConnect");
	public static final Atom ATOM_ON_UI_CREATE = get("$OnUICreate");
	public static final Atom ATOM_ON_UI_DESTROY = get("$OnUIDestroy");
	public static final Atom ATOM_ON_UI_FOCUS = get("$OnUIFocus");
	public static final Atom ATOM_ON_UI_SELECTION = get("$OnUISelection");
	public static final Atom ATOM_ON_UI_TEXT_CHANGE = get("$OnUITextChange");
	public static final Atom ATOM_ON_UI_VALUE_CHANGE = get("$OnUIValueChange");
	public static final Atom ATOM_ON_VS_ACTION = get("$OnVSAction");
	public static final Atom ATOM_ON_VS_CHANGE = get("$OnVSChange");
	public static final Atom ATOM_ON_VS_CREATE = get("$OnVSCreate");
	public static final Atom ATOM_ON_VS_DESTROY = get("$OnVSDestroy");
	public static final Atom ATOM_ON_VS_FOCUS = get("$OnVSFocus");
	public static final Atom ATOM_ON_VS_STATE = get("$OnVSState");
	public static final Atom BADGE = get("badge");
	public static final Atom CACHE = get("cache");
	public static final Atom CID = get("cid");
	public static final Atom CLASS = get("class");
	public static final Atom CLIENT = get("client");
	public static final Atom CLIENT_STYLES = get("clientStyles");
	public static final Atom COMPONENTS = get("components");
	public static final Atom CONTEXT_MENU = get("contextMenu");
	public static final Atom CONTEXT_MENU_REF = get("contextMenuRef");
	public static final Atom CSS_CLASSNAME = get("cssClassName");
	public static final Atom DATA_CONTAINER = get("dataContainer");
	public static final Atom DEFAULT = get("default");
	public static final Atom DELAY = get("delay");
	public static final Atom DERIVES = get("derives");
	public static final Atom DESCR = get("$descr");
	public static final Atom DESIGNER = get("designer");
	public static final Atom DEVICE = get("device");
	public static final Atom ENABLED = get("enabled");
	public static final Atom ENV = get("env");
	public static final Atom FILENAME = get("fileName");
	public static final Atom FOCUS = get("focus");
	public static final Atom GEO = get("geo");
	public static final Atom HEADER = get("header");
	public static final Atom HEIGHT = get("height");
	public static final Atom HSCROLL = get("hScroll");
	public static final Atom INPUT = get("input");
	public static final Atom JAVA = get("java");
	public static final Atom LANG = get("lang");
	public static final Atom LAYOUT = get("layout");
	public static final Atom LAYOUT_MANAGER = get("layoutManager");
	public static final Atom MCAT = get("mcat");
	public static final Atom MESSAGE = get("message");
	public static final Atom MODULE_APP = get("moduleApp");
	public static final Atom MSG = get("msg");
	public static final Atom NAME = get("name");
	public static final Atom NULL = get("null");
	public static final Atom PANEL = get("panel");
	public static final Atom PARTICIPANTS = get("participants");
	public static final Atom PATTERN = get("pattern");
	public static final Atom PLUGINS = get("plugins");
	public static final Atom PRIMARY = get("primary");
	public static final Atom PUSH = get("push");
	public static final Atom PWA = get("pwa");
	public static final Atom RANGE = get("range");
	public static final Atom RAW = get("raw");
	public static final Atom READONLY = get("readOnly");
	public static final Atom ROOT = get("root");
	public static final Atom ROWS = get("rows");
	public static final Atom RTL = get("rtl");
	public static final Atom SELECTED = get("selected");
	public static final Atom SELECTOR = get("$selector");
	public static final Atom SERVER = get("server");
	public static final Atom SETTINGS = get("settings");
	public static final Atom STYLE = get("style");
	public static final Atom STYLES = get("styles");
	public static final Atom SYSTEM = get("system");
	public static final Atom TEXT = get("$text");
	public static final Atom THEMES = get("$themes");
	public static final Atom TIMESTAMP = get("timestamp");
	public static final Atom TITLE = get("title");
	public static final Atom TOOLTIP = get("tooltip");
	public static final Atom TRANSACTION = get("transaction");
	public static final Atom TYPE = get("type");
	public static final Atom UI_PREVIEW = get("uiPreview");
	public static final Atom VALUE = get("value");
	public static final Atom VIRTUALSPACE = get("virtualSpace");
	public static final Atom VISIBLE = get("visible");
	public static final Atom VSCOLUMN = get("vsColumn");
	public static final Atom VSCROLL = get("vScroll");
	public static final Atom VSFIELD = get("vsField");
	public static final Atom VSTABLE = get("vsTable");
	public static final Atom WEIGHT = get("weight");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	/**
	 * @return the atom of that name, created on first use.
	 */
	public static Atom get(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Atom name is null");
		}
		return ATOMS.computeIfAbsent(name, Atom::new);
	}

	static boolean exists(String name) {
		return ATOMS.containsKey(name);
	}

	public String getAtomName() {
		return name;
	}

	/**
	 * Checks a property name.
	 *
	 * @return null when valid, otherwise the reason it is not, worded to follow the name (e.g. "cannot be empty").
	 */
	public static String validateName(String name) {
		return validateName(name, true);
	}

	/**
	 * @param systemNameAllowed false to refuse names starting with '$' (reserved for system properties).
	 */
	public static String validateName(String name, boolean systemNameAllowed) {
		if (name == null || name.isEmpty()) {
			return "cannot be empty";
		}
		if (!systemNameAllowed && name.charAt(0) == '$') {
			return "cannot start with '$'";
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!isValidChar(c)) {
				return "contains the invalid character '" + c + "'";
			}
		}
		return null;
	}

	private static boolean isValidChar(char c) {
		if (Character.isLetterOrDigit(c)) {
			return true;
		}
		return c == '_' || c == '-' || c == '$' || c == '.' || c == '#' || c == '@' || c == '+';
	}

	/**
	 * Makes a valid name of any text: invalid characters become '_', an empty text becomes "_".
	 */
	public static String createValidName(String text, boolean systemNameAllowed) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				sb.append(isValidChar(c) ? c : '_');
			}
		}
		if (!systemNameAllowed) {
			while (sb.length() > 0 && sb.charAt(0) == '$') {
				sb.deleteCharAt(0);
			}
		}
		if (sb.length() == 0) {
			sb.append('_');
		}
		return sb.toString();
	}

	@Override
	public int compareTo(Atom o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}

}
