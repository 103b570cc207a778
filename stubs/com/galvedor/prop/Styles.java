// Stand-in for the runtime library type com.galvedor.prop.Styles (no registry serves it).
package com.galvedor.prop;

/**
 * A set of CSS style properties (each a child named after its CSS property, e.g. "fontWeight"). An
 * enumerated style is an {@link IntProp} holding the index of its keyword in one of the tables below;
 * the last two entries of each table are the CSS-wide keywords. Styles inside Styles are state styles,
 * applying in the states of their "states" mask ({@link StylesStates}).
 */
public class Styles extends AbstractStyles {

	private static final String INHERIT = "inherit";
	private static final String INITIAL = "initial";

	public static final String[] SUBNAMES_LOCATION = { "Top", "Right", "Bottom", "Left" };
	public static final String[] SUBNAMES_CORNER = { "Top-Left", "Top-Right", "Bottom-Right", "Bottom-Left" };
	public static final String[] BACKGROUND_BOX = { "border-box", "padding-box", "content-box", INHERIT, INITIAL };
	public static final String[] BACKGROUND_REPEAT = { "repeat", "repeat-x", "repeat-y", "no-repeat", "space", "round", INHERIT,
		INITIAL };
	public static final String[] BACKGROUND_SCROLL = { "scroll", "fixed", "local", INHERIT, INITIAL };
	public static final String[] BOX_SIZINGS = { "content-box", "border-box", INHERIT, INITIAL };
	public static final String[] FONT_WEIGHTS = { "normal", "bold", "bolder", "lighter", "100", "200", "300", "400", "500", "600",
		"700", "800", "900", INHERIT, INITIAL };
	public static final String[] FONT_STYLES = { "normal", "italic", "oblique", INHERIT, INITIAL };
	public static final String[] LINE_STYLES = { "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset",
		"outset", INHERIT, INITIAL };
	public static final String[] LIST_TYPES = { "disc", "circle", "square", "decimal", "decimal-leading-zero", "lower-roman",
		"upper-roman", "lower-alpha", "upper-alpha", "lower-greek", "none", INHERIT, INITIAL };
	public static final String[] LIST_POSITIONS = { "inside", "outside", INHERIT, INITIAL };
	public static final String[] TEXT_ALIGNS = { "left", "right", "center", "justify", "start", "end", INHERIT, INITIAL };
	public static final String[] TEXT_DECORATIONS = { "none", "underline", "overline", "line-through", INHERIT, INITIAL };
	public static final String[] TEXT_TRANSFORMS = { "none", "capitalize", "uppercase", "lowercase", INHERIT, INITIAL };
	public static final String[] WORD_BREAKS = { "normal", "break-all", "keep-all", "break-word", INHERIT, INITIAL };

	public Styles() {
		super();
	}

	public Styles(Atom atom) {
		super(atom);
	}

	/**
	 * @return true when these are the styles of states (inside other styles).
	 */
	public boolean isStateStyles() {
		return getParent() instanceof Styles;
	}

	/**
	 * @return the states mask ("states"), -1 when not set.
	 */
	public int getStateMask() {
		return getInt("states", -1);
	}

	/**
	 * @return the styles state styles belong to (these styles themselves when not state styles).
	 */
	public Styles getMainStyles() {
		return getParent() instanceof Styles s ? s : this;
	}

	/**
	 * @return the CSS font weight keyword, or null when not set.
	 */
	public String getFontWeight() {
		return keyword("fontWeight", FONT_WEIGHTS);
	}

	/**
	 * @return the CSS font style keyword, or null when not set.
	 */
	public String getFontStyle() {
		return keyword("fontStyle", FONT_STYLES);
	}

	private String keyword(String name, String[] table) {
		int i = getInt(name, -1);
		return i >= 0 && i < table.length ? table[i] : null;
	}

}
