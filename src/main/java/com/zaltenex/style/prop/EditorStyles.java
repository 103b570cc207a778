/*
 * Extends Styles with editor support: a designer and undo context per instance, warnings for
 * unknown font families and states-mask problems, and conversion of its properties into CSSStyle
 * declarations. getStyles calls one helper per property kind in a fixed order, and each helper
 * turns a typed property into zero or more declarations on a shared list. getFontInfo caches a
 * FontInfo built from the font properties until onPropInvalidateCache clears it. When the parent
 * implements IStylesFilter, it decides the description and the transferable properties. The
 * parent's type also decides whether verify checks child masks for duplicates or requires this
 * style to define its own.
 */
package com.zaltenex.style.prop;

import com.ibm.icu.util.StringTokenizer;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.panel.FontInfo;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BackgroundImageReference;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.Color4Prop;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GradientProp;
import com.galvedor.prop.Int4Prop;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.String4Prop;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.Styles;
import com.galvedor.prop.StylesReferences;
import com.galvedor.prop.StylesStates;
import com.galvedor.prop.Unit4Prop;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.viewers.ViewerFilter;

public class EditorStyles extends Styles
	implements IPropDesigner, IPropUndoContext, ITransferContainerProps, IExtendsSelection {
	// Pairs of style name and description; a null name starts a group with the description as its title.
	public static String[] PREDEFINED_NAME_DESCR = {
		null, "Mobile",
		"mblDialogText", "Dialog text",
		null, "Mobile simple dialogs",
		"mblSimpleDialogTitle", "Dialog title",
		"mblSimpleDialogText", "Dialog text",
		null, "Mobile buttons",
		"mblBlueButton", "Blue button",
		"mblRedButton", "Red button",
	};

	static {
		// Register each non-null name at an even index when the class loads; the descriptions at
		// odd indexes and the null group markers are skipped, so five names reach
		// StylesReferences.
		HashSet<String> predefined = new HashSet<String>();
		int length = PREDEFINED_NAME_DESCR.length;
		for (int i = 0; i < length; i += 2) {
			String styleName = PREDEFINED_NAME_DESCR[i];
			if (styleName != null) predefined.add(styleName);
		}
		StylesReferences.setPredefined(predefined);
	}

	/**
	 * Designer created with this instance as its owner; clone replaces it so a copy does not keep
	 * the original's designer.
	 */
	private StylesDesignerProp designer;
	private UndoContext undoContext = new UndoContext();
	/**
	 * Cached result of getFontInfo; null until first requested and reset to null by
	 * onPropInvalidateCache.
	 */
	private FontInfo fontInfo;

	public EditorStyles() {
		designer = new StylesDesignerProp(this);
	}

	public EditorStyles(Atom parent) {
		super(parent);
		designer = new StylesDesignerProp(this);
	}

	@Override
	public StylesDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public EditorStyles clone() throws CloneNotSupportedException {
		// Whatever the inherited clone copies, the copy gets a fresh designer bound to itself and
		// a fresh undo context, so it is not tied to the original's designer or undo history.
		EditorStyles clone = (EditorStyles)super.clone();
		clone.designer = new StylesDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;

	}

	/**
	 * EditorStyles is the only class offered as a style to extend; the same array feeds the
	 * selection dialog's filter.
	 */
	private static final Class<?>[] extendsClasses = new Class<?>[]{ EditorStyles.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Style";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	/**
	 * Adds problems to verification after the inherited checks; it returns false only when those
	 * inherited checks fail and true otherwise, even if warnings or errors were added here.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) return false;
		StringProp fontFamilyProp = getProp("fontFamily", StringProp.class);
		if (fontFamilyProp != null) {
			String fontFamily = fontFamilyProp.getString();
			if (fontFamily != null && !fontFamily.isEmpty()) {
				fontFamily = fontFamily.trim();
				String undefinedFamily = null;
				// Each family name is looked up as a key here; one that is neither a standard
				// family nor a key counts as undefined.
				Map<?, ?> installedFontsMap = this.designer.getModel().getInstalledFontsMap();
				// A comma list is checked entry by entry and every unknown family joins one
				// message: Arial, 'Foo Sans', Bar with only Arial known gives Font families 'Foo
				// Sans', 'Bar' are not defined.
				if (fontFamily.indexOf(',') >= 0) {
					int n = 0;
					StringTokenizer tokenizer = new StringTokenizer(fontFamily, ",");
					while (tokenizer.hasMoreTokens()) {
						String family = tokenizer.nextToken().trim();
						int len = family.length();

						// Matching surrounding quotes are stripped only when the entry is longer
						// than two characters, so a bare '' keeps its quotes and is then looked up
						// as it is.
						if (len > 2) {
							char c = family.charAt(0);
							if ((c == '"' || c == '\'') && family.charAt(len - 1) == c) {
								family = family.substring(1, len - 1).trim();
								len = family.length();
							}
						}
						// Blank entries, such as the space in a, ,b, are skipped.
						if (len > 0) {
							if (!FontFiles.isStandardFontFamily(family) && installedFontsMap.get(family) == null) {
								++n;
								if (undefinedFamily == null) {
									undefinedFamily = "'" + family + "'";
								} else {
									undefinedFamily += ", '" + family + "'";
								}
							}
						}
					}
					if (undefinedFamily != null) {
						if (n > 1)
							undefinedFamily = "Font families " + undefinedFamily + " are not defined";
						else
							undefinedFamily = "Font family " + undefinedFamily + " is not defined";
					}
				} else {
					// A single family gets the same quote stripping and lookup, reported with the
					// singular wording.
					int len = fontFamily.length();
					if (len > 2) {
						char c = fontFamily.charAt(0);
						if ((c == '"' || c == '\'') && fontFamily.charAt(len - 1) == c) {
							fontFamily = fontFamily.substring(1, len - 1).trim();
							len = fontFamily.length();
						}
					}
					if (len > 0 &&
						!FontFiles.isStandardFontFamily(fontFamily) &&
						installedFontsMap.get(fontFamily) == null) {
						undefinedFamily = "Font family '" + fontFamily + "' is not defined";
					}
				}
				// One warning covers all undefined families and is attached to the fontFamily
				// property.
				if (undefinedFamily != null) {
					verification.add(new PropVerificationError(
						"undef",
						PropVerificationError.Severity.WARNING,
						"Font family",
						fontFamilyProp,
						undefinedFamily));
				}
			}
		}
		// At the top level, where the parent is not an EditorStyles, each child style with a
		// states property is compared with every other child's getStateMask; a match adds an ERROR
		// keyed by the child's index, so two children sharing a mask both get their own entry.
		if (!(this.getParent() instanceof EditorStyles)) {
			EditorStyles[] array = getProps(EditorStyles.class);
			int length = array.length;
			for (int i = 0; i < length; ++i) {
				IntProp statesProp = array[i].getProp("states", IntProp.class);
				if (statesProp != null) {
					int stateMask = statesProp.getInt(-1);
					for (int j = 0; j < length; ++j) {
						if (i != j) {
							if (stateMask == array[j].getStateMask()) {
								verification.add(new PropVerificationError(
									"mask.dup." + i,
									PropVerificationError.Severity.ERROR,
									"States mask",
									statesProp,
									"Duplicate states mask: " + StylesStates.getDescription(stateMask)));
								// Stop at the first match so each child is reported at most once.
								break;
							}
						}
					}
				}
			}
		} else {
			// A nested style must define states; without it only a warning is added.
			IntProp stateMaskProp = getProp("states", IntProp.class);
			if (stateMaskProp == null) {
				verification.add(new PropVerificationError(
					this,
					"states",
					PropVerificationError.Severity.WARNING,
					"States mask",
					"States mask must be defined"));
			}
		}
		return true;
	}

	/**
	 * Declarations are appended in this fixed order; with allCSS false only properties that yield
	 * a value appear, while with allCSS true every helper adds at least one entry, an unset one
	 * carrying a null value.
	 */
	public ArrayList<CSSStyle> getStyles(boolean allCSS) {
		ArrayList<CSSStyle> result = new ArrayList<>();
		addColorStyle(result, allCSS, "backgroundColor", "background-Color");		
		addEnumStyle(result, allCSS, "backgroundClip", "background-Clip", BACKGROUND_BOX);
		
		addFontFamilyStyle(result, allCSS);
		addSpaceSeparatedStyle(result, allCSS, "fontSize", "font-Size");
		addEnumStyle(result, allCSS, "fontWeight", "font-Weight", FONT_WEIGHTS);
		addEnumStyle(result, allCSS, "fontStyle", "font-Style", FONT_STYLES);
		
		addColorStyle(result, allCSS, "color", "color");
		
		addEnumStyle(result, allCSS, "textAlign", "text-Align", TEXT_ALIGNS);
		addEnumStyle(result, allCSS, "textDecoration", "text-Decoration", TEXT_DECORATIONS);
		addUnitStyle(result, allCSS, "textDecorationThickness", "text-Decoration-Thickness");
		addBoolStyle(result, allCSS, "textOverflow", "text-Overflow", "clip","ellipsis");
		addStringStyle(result, allCSS, "textShadow", "text-Shadow");
		addEnumStyle(result, allCSS, "textTransform", "text-Transform", TEXT_TRANSFORMS);
		addBoolStyle(result, allCSS, "whiteSpace", "white-Space", "nowrap","normal");
		addEnumStyle(result, allCSS, "wordBreak", "word-Break", WORD_BREAKS);
		addBoolStyle(result, allCSS, "wordWrap", "word-Wrap", "normal","break-word");
		addUnitStyle(result, allCSS, "wordSpacing", "word-Spacing");
		addSpaceSeparatedStyle(result, allCSS, "lineHeight", "line-Height");
		addSpaceSeparatedStyle(result, allCSS, "letterSpacing", "letter-Spacing");
		
		// The border groups expand to one declaration per side or corner, named through
		// SUBNAMES_LOCATION or SUBNAMES_CORNER.
		addColor4Styles(result, allCSS, "borderColor", "border-Color", SUBNAMES_LOCATION);
		addString4Styles(result, allCSS, "borderRadius", "border-Radius", SUBNAMES_CORNER);
		addInt4Styles(result, allCSS, "borderStyle", "border-Style", SUBNAMES_LOCATION, LINE_STYLES);
		addUnit4Styles(result, allCSS, "borderWidth", "border-Width", SUBNAMES_LOCATION);
		
		addEnumStyle(result, allCSS, "listStyleType", "list-Style-Type", LIST_TYPES);
		addEnumStyle(result, allCSS, "listStylePosition", "list-Style-Position", LIST_POSITIONS);
		addOptionalStringStyle(result, allCSS, "listStyleImage", "list-Style-Image");
		
		addColorStyle(result, allCSS, "outlineColor", "outline-Color");
		addEnumStyle(result, allCSS, "outlineStyle", "outline-Style", LINE_STYLES);
		addUnitStyle(result, allCSS, "outlineWidth", "outline-Width");
		
		addUnit4Styles(result, allCSS, "margin", "margin", SUBNAMES_LOCATION);
		addUnit4Styles(result, allCSS, "padding", "padding", SUBNAMES_LOCATION);
		
		addStringStyle(result, allCSS, "boxShadow", "box-Shadow");
		addEnumStyle(result, allCSS, "boxSizing", "box-Sizing", BOX_SIZINGS);
		
		addScaledIntStyle(result, allCSS, "opacity", "opacity");
		addOptionalStringStyle(result, allCSS, "transform", "transform");
		addSpaceSeparatedStyle(result, allCSS, "transformOrigin", "transform-Origin");
		addSpaceSeparatedStyle(result, allCSS, "verticalAlign", "vertical-Align");
		
		addBoolStyle(result, allCSS, "direction", "direction", "ltr", "rtl");
		// The & form makes CSSStyle produce a filter declaration whose value is drop-Shadow (...)
		// wrapped around the stored string.
		addStringStyle(result, allCSS, "dropShadow", "filter&drop-Shadow");
		
		// background-Image is filled from the gradient or else from the image asset, before the
		// other background properties.
		addBackgroundImageStyle(result, allCSS);
		
		addEnumStyle(result, allCSS, "backgroundRepeat", "background-Repeat", BACKGROUND_REPEAT);
		addEnumStyle(result, allCSS, "backgroundAttachment", "background-Attachment", BACKGROUND_SCROLL);
		addEnumStyle(result, allCSS, "backgroundOrigin", "background-Origin", BACKGROUND_BOX);
		addSpaceSeparatedStyle(result, allCSS, "backgroundPosition", "background-Position");
		addSpaceSeparatedStyle(result, allCSS, "backgroundSize", "background-Size");
		
		return result;
	}

	/**
	 * Like the other single-value helpers, an absent or valueless property adds a null-valued
	 * entry only when allCSS is set.
	 */
	private void addUnitStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name) {
		UnitProp prop = getProp(propName, UnitProp.class);
		String value = prop != null ? prop.getCSSValue() : null;
		if (value != null || allCSS) result.add(new CSSStyle(name, value));
	}
	
	private void addScaledIntStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name) {
		IntProp prop = getProp(propName, IntProp.class);
		// A property without a stored value yields null rather than 0.0; a stored 75 becomes 75 /
		// 100f, written as 0.75.
		String value = prop != null && prop.getPropValue() != null 
			? Float.toString((float)prop.getInt() / 100f) : null;
		if (value != null || allCSS) result.add(new CSSStyle(name, value));
	}
	
	private void addStringStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name) {
		StringProp prop = getProp(propName, StringProp.class);
		String value = prop != null ? prop.getString() : null;
		if (value != null || allCSS) result.add(new CSSStyle(name, value));
	}

		/**
		 * A set string is emitted unchanged; an unset one is listed with a null value only when
		 * allCSS is set.
		 */
		private void addOptionalStringStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name) {
		StringProp prop = getProp(propName, StringProp.class);
		String value = prop != null ? prop.getString() : null;
		if (value != null)
			result.add(new CSSStyle(name, value));
		else if (allCSS)
			result.add(new CSSStyle(name, null));
	}
	
	private void addSpaceSeparatedStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name) {
		StringProp prop = getProp(propName, StringProp.class);
		String value = prop != null ? prop.getString() : null;
		if (value != null) {
			// Commas become spaces, so a stored 10px,20px is written as 10px 20px.
			value = value.replace(',', ' ');
			result.add(new CSSStyle(name, value));
		} else if (allCSS)
			result.add(new CSSStyle(name, null));
	}
	
	private void addColorStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String cssName) {
		ColorProp colorProp = getProp(propName, ColorProp.class);
		String value = colorProp != null ? colorProp.getCSSValue() : null;
		if (value != null || allCSS) result.add(new CSSStyle(cssName, value));
	}
	
	private void addEnumStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String cssName, String[] array) {
		String cssValue = null;
		// The property holds an index into array; a missing one reads as -1, and any index outside
		// the array, such as 5 for a four-entry array, gives no value.
		int i = getInt(propName, -1);
		if (i >= 0 && i < array.length)
			cssValue = array[i];
		if (cssValue != null || allCSS) result.add(new CSSStyle(cssName, cssValue));
	}
	
	private void addBoolStyle(ArrayList<CSSStyle> result, boolean allCSS, String propName, String name,String value_false,String value_true) {
		BoolProp prop = getProp(propName, BoolProp.class);
		// A property without a stored value yields null; otherwise true picks value_true and false
		// picks value_false, so a true whiteSpace gives normal and a false one nowrap.
		String value = prop != null && prop.getPropValue() != null ? (prop.getBool()?value_true:value_false) : null;
		if (value != null || allCSS) result.add(new CSSStyle(name, value));
	}
	
	/**
	 * Each of the four values becomes its own declaration, its name built by CSSStyle from cssName
	 * and names[i], so names needs at least four entries; a missing property collapses to a single
	 * base-name entry, and only when allCSS is set.
	 */
	private void addUnit4Styles(
		ArrayList<CSSStyle> result, boolean allCSS, String propName, String cssName, String[] names) {
		Unit4Prop appearance = getProp(propName, Unit4Prop.class);
		if (appearance == null) {
			if (allCSS) result.add(new CSSStyle(cssName, null));
			return;
		}
		for (int i = 0; i < 4; ++i) {
			GUnit prop = appearance.getPropValue(i);
			String value = prop != null ? prop.getCSSValue() : null;
			if (value != null || allCSS) result.add(new CSSStyle(cssName, names[i], value));
		}
	}
	
	private void addColor4Styles(
		ArrayList<CSSStyle> result, boolean allCSS, String propName, String cssName, String[] names) {
		Color4Prop appearance = getProp(propName, Color4Prop.class);
		if (appearance == null) {
			if (allCSS) result.add(new CSSStyle(cssName, null));
			return;
		}
		for (int i = 0; i < 4; ++i) {
			GColor prop = appearance.getPropValue(i);
			// Transparent colors count as unset and give no value for that side.
			String value = prop != null && !prop.isTransparent() ? prop.getCSSValue() : null;
			if (value != null || allCSS) result.add(new CSSStyle(cssName, names[i], value));
		}
	}
	
	private void addInt4Styles(
		ArrayList<CSSStyle> result,
		boolean allCSS,
		String propName,
		String cssName,
		String[] names,
		String[] array) {
		Int4Prop appearance = getProp(propName, Int4Prop.class);
		if (appearance == null) {
			if (allCSS) result.add(new CSSStyle(cssName, null));
			return;
		}
		for (int i = 0; i < 4; ++i) {
			String value = null;
			Integer prop = appearance.getPropValue(i);
			if (prop != null) {
				int iValue = prop.intValue();
				// Each side holds an index into array; out-of-range indexes count as unset.
				if (iValue >= 0 && iValue < array.length) value = array[iValue];
			}
			if (value != null || allCSS) result.add(new CSSStyle(cssName, names[i], value));
		}
	}
	
	private void addString4Styles(
		ArrayList<CSSStyle> result, boolean allCSS, String propName, String cssName, String[] names) {
		String4Prop appearance = getProp(propName, String4Prop.class);
		if (appearance == null) {
			if (allCSS) result.add(new CSSStyle(cssName, null));
			return;
		}
		for (int i = 0; i < 4; ++i) {
			String value = appearance.getPropValue(i);
			if (value != null) {
				// Commas become spaces as in addSpaceSeparatedStyle, so a corner stored as 4px,8px
				// is written as 4px 8px.
				value = value.replace(',', ' ');
				result.add(new CSSStyle(cssName, names[i], value));
			} else if (allCSS) result.add(new CSSStyle(cssName, names[i], value));
		}
	}
	
	/**
	 * A gradient wins; the image reference is used only when there is no gradient or it gives no
	 * CSS value, and only if it targets an EditorImageDefinition whose asset has a file URL.
	 */
	private void addBackgroundImageStyle(ArrayList<CSSStyle> result, boolean allCSS) {
		String cssValue = null;
		GradientProp gradient = getProp("backgroundGradient", GradientProp.class);
		if (gradient != null) {
			cssValue = gradient.getCSSValue();
		}
		if (cssValue == null) {
			BackgroundImageReference imageRef = getProp(
				"backgroundImage", BackgroundImageReference.class);
			if (imageRef != null) {
				IImageTarget target = imageRef.getTargetReference();
				if (target != null && target instanceof EditorImageDefinition) {
					EditorImageDefinition imageDef = (EditorImageDefinition)target;
					AssetReference assetRef = imageDef.getAssetReference();
					if (assetRef != null) {
						URL url = assetRef.getFileURL();
						// The URL goes unquoted inside url(...).
						if (url != null) cssValue = "url(" + url + ")";
					}
				}
			}
		}
		if (allCSS || cssValue != null) result.add(new CSSStyle("background-Image", cssValue));
	}
	
	/**
	 * Rebuilds the list without blank entries and with bare commas between families: Arial, Times
	 * New Roman, gives Arial,'Times New Roman'.
	 */
	private void addFontFamilyStyle(ArrayList<CSSStyle> result, boolean allCSS) {
		String cssValue = null;
		StringProp prop = getProp("fontFamily", StringProp.class);
		if (prop != null) {
			cssValue = prop.getString();
			if (cssValue != null) {
				StringBuilder sb = new StringBuilder();
				StringTokenizer tokenizer = new StringTokenizer(cssValue, ",");
				while (tokenizer.hasMoreTokens()) {
					String family = tokenizer.nextToken().trim();
					if (!family.isEmpty()) {
						if (sb.length() > 0) sb.append(',');
						// Unquoted families containing an inner space are wrapped in single quotes,
						// so Times New Roman becomes 'Times New Roman'.
						if (family.indexOf(' ') > 0 && family.charAt(0) != '\'' && family.charAt(0) != '"') {
							sb.append('\'');
							sb.append(family);
							sb.append('\'');
						} else
							sb.append(family);
					}
				}
				// A value of only commas or blanks gives null, so no entry is added unless allCSS
				// is set.
				cssValue = sb.length() > 0 ? sb.toString() : null;
			}
		}
		if (allCSS || cssValue != null) result.add(new CSSStyle("font-Family", cssValue));
	}

	/**
	 * Drop the cached FontInfo so the next getFontInfo rebuilds it from the current properties.
	 */
	@Override
	protected void onPropInvalidateCache() {
		fontInfo = null;
	}

	/**
	 * Builds the FontInfo from the font properties on the first call and returns the cached one
	 * until onPropInvalidateCache clears it.
	 */
	public FontInfo getFontInfo() {
		FontInfo result = fontInfo;
		if (result == null) {
			String fontFamily = getString("fontFamily");
			String fontSize = getString("fontSize");
			String fontWeight = null;
			int font_weight = getInt("fontWeight");
			// Only indexes below length - 2 are passed on, so the last two entries of FONT_WEIGHTS
			// or FONT_STYLES give null, as do negative or larger indexes.
			if (font_weight >= 0 && font_weight < FONT_WEIGHTS.length - 2)
				fontWeight = FONT_WEIGHTS[font_weight];
			String fontStyle = null;
			int font_style = getInt("fontStyle");
			if (font_style >= 0 && font_style < FONT_STYLES.length - 2)
				fontStyle = FONT_STYLES[font_style];
			String lineHeight = getString("lineHeight");
			String letterSpacing = getString("letterSpacing");
			fontInfo = result = new FontInfo(fontFamily, fontSize, fontWeight, fontStyle, lineHeight, letterSpacing);
		}
		return result;
	}
	
	@Override
	public EditorStyles getMainStyles() {
		return (EditorStyles)super.getMainStyles();
	}

	/**
	 * A parent implementing IStylesFilter names this style; any other parent gives the generic
	 * Style.
	 */
	@Override
	public String getCNDescriptionType() {
		PropCnr parent = getParent();
		if (parent instanceof IStylesFilter) return ((IStylesFilter)parent).getStylesName(this);
		return "Style";
	}

	/**
	 * Under an IStylesFilter parent the list comes from expanding the style names for this style;
	 * otherwise state styles get STATE_STYLES and all others ALL_STYLES.
	 */
	@Override
	public Object[] getTransferProps() {
		PropCnr parent = getParent();
		if (parent instanceof IStylesFilter)
			return EditorStyles0.expandStyleNames(this, (IStylesFilter)parent).toArray();
		return isStateStyles() ? EditorStyles0.STATE_STYLES : EditorStyles0.ALL_STYLES;
	}
}
