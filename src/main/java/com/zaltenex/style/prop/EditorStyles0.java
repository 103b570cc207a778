/*
 * Builds the tables of style property names that the style editors offer, and filters them per
 * container. A static initializer walks ALL_STYLES once: each '*' entry opens a named group that
 * collects the plain names after it, and every plain name also goes into mainPropNames; a separate
 * name list comes from STATE_STYLES. getEditProperties returns one of two shared editor-property
 * objects, for main or state styles. Each of them, when its container sits under an IStylesFilter,
 * expands the filter's spec strings through expandStyleNames and drops every editor whose name is
 * not in the result.
 */
package com.zaltenex.style.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * All supported property names 
 */
public class EditorStyles0 implements IPropCnrEditorProperties {
  
  /**
   * An empty spec array expands to an empty set, so the main editor filters out every property;
   * the state editor still keeps only "states".
   */
  public static String[] NO_SUPPORTED_STYLES = new String[0];

  /**
   * The null at the head of ALL_STYLES makes the initializer start with no open group, so "$"
   * after it joins mainPropNames but no group.
   */
  private static final String nullEntry = null;
  
  // extends
  public static final String GROUP_EXTENDS = "*extends";
  /**
   * These names begin with '%', so a filter cannot list one alone: expandStyleNames would strip
   * the '%' and add "extendsStyle", which matches no editor. They are reached through "*extends",
   * while "-%extendsStyle" does remove one.
   */
  private static final String STYLE_EXTENDS_STYLE = "%extendsStyle";
  private static final String STYLE_EXTENDS_PRIVATE = "%extendsPrivate";
  private static final String STYLE_EXTENDS_FINAL = "%extendsFinal";
  /**
   * Members of this group are loc, prio and the literal "important" that follows them in
   * ALL_STYLES.
   */
  public static final String GROUP_PRIO = "*prio";
  private static final String STYLE_LOC = "loc";
  private static final String STYLE_PRIO = "prio";
  public static final String GROUP_FONT = "*font";
  private static final String STYLE_FONT_FAMILY = "fontFamily";
  private static final String STYLE_FONT_SIZE = "fontSize";
  private static final String STYLE_FONT_WEIGHT = "fontWeight";
  private static final String STYLE_FONT_STYLE = "fontStyle";
  private static final String STYLE_LETTER_SPACING = "letterSpacing";
  // color,background
  public static final String GROUP_BACKGROUND = "*bg";
  private static final String STYLE_BACKGROUND_COLOR = "backgroundColor";
  private static final String STYLE_BACKGROUND_GRADIENT = "backgroundGradient";
  private static final String STYLE_BACKGROUND_CLIP = "backgroundClip";
  // more text
  public static final String GROUP_TEXT = "*text";
  private static final String STYLE_COLOR = "color";
  private static final String STYLE_TEXT_ALIGN = "textAlign";
  private static final String STYLE_TEXT_DECORATION = "textDecoration";
  private static final String STYLE_TEXT_DECORATION_THICKNESS = "textDecorationThickness";
  private static final String STYLE_TEXT_OVERFLOW = "textOverflow";
  private static final String STYLE_TEXT_SHADOW = "textShadow";
  private static final String STYLE_TEXT_TRANSFORM = "textTransform";
  private static final String STYLE_WHITE_SPACE = "whiteSpace";
  private static final String STYLE_WORD_BREAK = "wordBreak";
  private static final String STYLE_WORD_WRAP = "wordWrap";
  private static final String STYLE_WORD_SPACING = "wordSpacing";
  private static final String STYLE_LINE_HEIGHT = "lineHeight";
  private static final String STYLE_DIRECTION = "direction";

  // border
  public static final String GROUP_BORDER = "*border";
  private static final String STYLE_BORDER_COLOR = "borderColor";
  private static final String STYLE_BORDER_RADIUS = "borderRadius";
  private static final String STYLE_BORDER_STYLE = "borderStyle";
  private static final String STYLE_BORDER_WIDTH = "borderWidth";
  // list
  public static final String GROUP_LISTS = "*lists";
  private static final String STYLE_LIST_STYLE_TYPE = "listStyleType";
  private static final String STYLE_LIST_STYLE_POSITION = "listStylePosition";
  private static final String STYLE_LIST_STYLE_IMAGE = "listStyleImage";
  // outline
  public static final String GROUP_OUTLINE = "*outline";
  // images
  public static final String GROUP_IMAGE = "*image";
  /**
   * Listed after GROUP_IMAGE in ALL_STYLES, so these background names belong to "*image", not
   * "*bg".
   */
  private static final String STYLE_BACKGROUND_IMAGE = "backgroundImage";
  private static final String STYLE_BACKGROUND_REPEAT = "backgroundRepeat";
  private static final String STYLE_BACKGROUND_ATTACHMENT = "backgroundAttachment";
  private static final String STYLE_BACKGROUND_ORIGIN = "backgroundOrigin";
  private static final String STYLE_BACKGROUND_POSITION = "backgroundPosition";
  private static final String STYLE_BACKGROUND_SIZE = "backgroundSize";
  // margin
  public static final String GROUP_MARGIN = "*margin";
  static private final String STYLE_MARGIN = "margin";
  // padding
  public static final String GROUP_PADDING = "*padding";
  private static final String STYLE_PADDING = "padding";
  
  // box, only boxShadow
  public static final String GROUP_BOX = "*box";
  private static final String  STYLE_BOX_SHADOW = "boxShadow";
  // transform
  public static final String GROUP_TRANSFORM = "*transform";
  private static final String STYLE_TRANSFORM = "transform";
  private static final String STYLE_TRANSFORM_ORIGIN = "transformOrigin";
  /**
   * Only verticalAlign falls in this group; textAlign belongs to "*text".
   */
  public static final String GROUP_ALIGN = "*align";
  private static final String STYLE_VERTICAL_ALIGN = "verticalAlign";

  // opacity
  public static final String GROUP_OPACITY = "*opacity";
  private static final String STYLE_OPACITY = "opacity";
  /**
   * Placed after GROUP_OPACITY in ALL_STYLES, so "*opacity" yields both dropShadow and opacity,
   * while "*box" yields only boxShadow.
   */
  private static final String STYLE_DROP_SHADOW = "dropShadow";

  /**
   * Order here defines the groups: a plain name belongs to the nearest '*' entry above it, up to
   * the next '*' or null. Moving a line moves a name into another group and also changes its
   * position in mainPropNames.
   */
  static final String[] ALL_STYLES = {
    nullEntry,
    "$",
    GROUP_EXTENDS,
    STYLE_EXTENDS_STYLE,
    STYLE_EXTENDS_PRIVATE,
    STYLE_EXTENDS_FINAL,
    GROUP_PRIO,
    STYLE_LOC,
    STYLE_PRIO,
    "important",
    GROUP_FONT,
    STYLE_FONT_FAMILY,
    STYLE_FONT_SIZE,
    STYLE_FONT_WEIGHT,
    STYLE_FONT_STYLE,
    STYLE_LETTER_SPACING,
    GROUP_BACKGROUND,
    STYLE_BACKGROUND_COLOR,
    STYLE_BACKGROUND_GRADIENT,
    STYLE_BACKGROUND_CLIP,
    GROUP_TEXT,
    STYLE_COLOR,
    STYLE_TEXT_ALIGN,
    STYLE_TEXT_DECORATION,
    STYLE_TEXT_DECORATION_THICKNESS,
    STYLE_TEXT_OVERFLOW,
    STYLE_TEXT_SHADOW,
    STYLE_TEXT_TRANSFORM,
    STYLE_WHITE_SPACE,
    STYLE_WORD_BREAK,
    STYLE_WORD_WRAP,
    STYLE_WORD_SPACING,
    STYLE_LINE_HEIGHT,
    STYLE_DIRECTION,
    GROUP_BORDER,
    STYLE_BORDER_COLOR,
    STYLE_BORDER_RADIUS,
    STYLE_BORDER_STYLE,
    STYLE_BORDER_WIDTH,
    GROUP_LISTS,
    STYLE_LIST_STYLE_TYPE,
    STYLE_LIST_STYLE_POSITION,
    STYLE_LIST_STYLE_IMAGE,
    GROUP_OUTLINE,
    GROUP_MARGIN,
    STYLE_MARGIN,
    GROUP_PADDING,
    STYLE_PADDING,
    GROUP_BOX,
    STYLE_BOX_SHADOW,
    GROUP_OPACITY,
    STYLE_DROP_SHADOW,
    STYLE_OPACITY,
    GROUP_TRANSFORM,
    STYLE_TRANSFORM,
    STYLE_TRANSFORM_ORIGIN,
    GROUP_ALIGN,
    STYLE_VERTICAL_ALIGN,
    GROUP_IMAGE,
    STYLE_BACKGROUND_IMAGE,
    STYLE_BACKGROUND_REPEAT,
    STYLE_BACKGROUND_ATTACHMENT,
    STYLE_BACKGROUND_ORIGIN,
    STYLE_BACKGROUND_POSITION,
    STYLE_BACKGROUND_SIZE,
  };
  
  // styles supported for a state
  static final String [] STATE_STYLES = {
    "*states",
    "states",
    GROUP_EXTENDS,
    STYLE_EXTENDS_STYLE,
    STYLE_EXTENDS_PRIVATE,
    STYLE_EXTENDS_FINAL,
    GROUP_TEXT,
    STYLE_FONT_FAMILY,
    STYLE_FONT_SIZE,
    STYLE_FONT_WEIGHT,
    STYLE_FONT_STYLE,
    STYLE_LETTER_SPACING,
    GROUP_BACKGROUND,
    STYLE_BACKGROUND_COLOR,
    STYLE_BACKGROUND_GRADIENT,
    STYLE_BACKGROUND_CLIP,
    GROUP_TEXT,
    STYLE_COLOR,
    STYLE_TEXT_ALIGN,
    STYLE_TEXT_DECORATION,
    STYLE_TEXT_DECORATION_THICKNESS,
    STYLE_TEXT_OVERFLOW,
    STYLE_TEXT_SHADOW,
    STYLE_TEXT_TRANSFORM,
    STYLE_WHITE_SPACE,
    STYLE_WORD_BREAK,
    STYLE_WORD_WRAP,
    STYLE_WORD_SPACING,
    STYLE_LINE_HEIGHT,
    STYLE_DIRECTION,
    GROUP_BORDER,
    STYLE_BORDER_COLOR,
    STYLE_BORDER_RADIUS,
    STYLE_BORDER_STYLE,
    STYLE_BORDER_WIDTH,
    GROUP_LISTS,
    STYLE_LIST_STYLE_TYPE,
    STYLE_LIST_STYLE_POSITION,
    STYLE_LIST_STYLE_IMAGE,
    GROUP_OUTLINE,
    GROUP_MARGIN,
    STYLE_MARGIN,
    GROUP_PADDING,
    STYLE_PADDING,
    GROUP_BOX,
    STYLE_BOX_SHADOW,
    STYLE_DROP_SHADOW,
    GROUP_OPACITY,
    STYLE_OPACITY,
    GROUP_TRANSFORM,
    STYLE_TRANSFORM,
    STYLE_TRANSFORM_ORIGIN,
    GROUP_ALIGN,
    STYLE_VERTICAL_ALIGN,
    GROUP_IMAGE,
    STYLE_BACKGROUND_IMAGE,
    STYLE_BACKGROUND_REPEAT,
    STYLE_BACKGROUND_ATTACHMENT,
    STYLE_BACKGROUND_ORIGIN,
    STYLE_BACKGROUND_POSITION,
    STYLE_BACKGROUND_SIZE,
  };
  
  // predefined ones, but can use any others too
  public static String GROUP_BACKGROUND__NO_COLOR = "%" + STYLE_BACKGROUND_GRADIENT + ","+STYLE_BACKGROUND_CLIP;
  /**
   * Ready-made '%' specs that mix the "*font" and "*text" names in one list. This one leaves out
   * textOverflow, whiteSpace, wordBreak and wordWrap.
   */
  public static String GROUP_TEXT__NO_WRAP =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +
      ","+ STYLE_TEXT_ALIGN +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_LINE_HEIGHT +
      ","+ STYLE_DIRECTION;
  /**
   * Leaves out textAlign and textOverflow but keeps whiteSpace, wordBreak and wordWrap.
   */
  public static String GROUP_TEXT__NO_ALIGN =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WHITE_SPACE +
      ","+ STYLE_WORD_BREAK +
      ","+ STYLE_WORD_WRAP +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_LINE_HEIGHT +
      ","+ STYLE_DIRECTION;
  /**
   * Same as GROUP_TEXT__NO_ALIGN without whiteSpace.
   */
  public static String GROUP_TEXT__NO_ALIGN_WHITESPACE =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WORD_BREAK +
      ","+ STYLE_WORD_WRAP +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_LINE_HEIGHT +
      ","+ STYLE_DIRECTION;
  /**
   * Leaves out textAlign, textOverflow, whiteSpace, wordBreak and wordWrap.
   */
  public static String GROUP_TEXT__NO_ALIGN_WRAP =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_LINE_HEIGHT +
      ","+ STYLE_DIRECTION;
  /**
   * GROUP_TEXT__NO_ALIGN_WRAP minus lineHeight.
   */
  public static String GROUP_TEXT__NO_ALIGN_WRAP_LINEHEIGHT  =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_DIRECTION;
  /**
   * GROUP_TEXT__NO_ALIGN_WRAP minus direction.
   */
  public static String GROUP_TEXT__NO_ALIGN_WRAP_DIRECTION  =
      "%" + STYLE_FONT_FAMILY + 
      ","+ STYLE_FONT_SIZE +
      ","+ STYLE_FONT_WEIGHT +
      ","+ STYLE_FONT_STYLE +
      ","+ STYLE_LETTER_SPACING +
      ","+ STYLE_COLOR +      
      ","+ STYLE_TEXT_DECORATION +
      ","+ STYLE_TEXT_DECORATION_THICKNESS +
      ","+ STYLE_TEXT_SHADOW +
      ","+ STYLE_TEXT_TRANSFORM +
      ","+ STYLE_WORD_SPACING +
      ","+ STYLE_LINE_HEIGHT;

  /**
   * prop name list 
   */
  private static final Object[] mainPropNames;

  /**
   * Prop names for a state 
   */
  private static final Object[] statePropNames;
  
  /**
   * Filled only by the static initializer from ALL_STYLES and keyed by the '*' name.
   * expandStyleNames copies these sets into its own result with addAll, so callers never hold the
   * stored sets.
   */
  private static final HashMap<String, HashSet<String>> styleGroups = new HashMap<>();
  
  static {
    // extract styles and group info from constants array
    ArrayList<String> styleNames = new ArrayList<>();
    // The group currently collecting names, or null while no group is open.
    HashSet<String> styleGroupSet = null;
    for (String style : ALL_STYLES) {
      if (style == null) {
        styleGroupSet = null;
      } else if (style.charAt(0) == '*') {
        // Uses get-or-create, so a group name that appears twice in ALL_STYLES merges both runs
        // into one set.
        styleGroupSet = styleGroups.get(style);
        if (styleGroupSet == null) {
          styleGroupSet = new HashSet<>();
          styleGroups.put(style, styleGroupSet);
        }
      } else {
        if (!style.equals(GROUP_PRIO)) {
          styleNames.add(style);
        }
        if (styleGroupSet != null) {
          styleGroupSet.add(style);
        }
      }
    }
    // The order follows ALL_STYLES, and the array includes "$", loc, prio and "important" as well
    // as the style names.
    mainPropNames = styleNames.toArray();
    
    // toArray returned a separate array, so reusing the list leaves mainPropNames intact.
    styleNames.clear();
    for (String style : STATE_STYLES) {
      // Only '*' entries are skipped, and no groups are built from STATE_STYLES. So "states" is
      // included, "*text" appearing twice has no effect, and loc, prio, "important" and "$" are
      // absent.
      if (style != null && style.charAt(0) != '*' && !style.equals(GROUP_PRIO)) {
        styleNames.add(style);
      }
    }
    statePropNames = styleNames.toArray();
  }

  /**
   * Expand multiple (group) style names to a set of all supported style names for process
   * 
   * @param editorStyles
   * @param stylesFilter
   * @return Set of style names
   */
  static Set<String> expandStyleNames(EditorStyles editorStyles, IStylesFilter stylesFilter) {
    // Entries are applied in order, so a '-' entry removes only what earlier entries added.
    // Example: {"*bg", "-backgroundClip", "%color"} gives {backgroundColor, backgroundGradient,
    // color}.
    Set<String> styleNames = new HashSet<String>();
    for (String styles : stylesFilter.getSupportedStyles(editorStyles)) {
      // Each entry must be non-empty; charAt(0) on "" throws StringIndexOutOfBoundsException.
      switch (styles.charAt(0)) {
        case '%' -> {
          // Parts are taken exactly as split, with no trimming, so "%a, b" adds " b", which
          // matches no editor.
          List<String> list = List.of(styles.substring(1).split(","));
          styleNames.addAll(list);
        }  
        case '*' -> {
          HashSet<String> set = styleGroups.get(styles);
          if (set == null) {
            // An unknown group name is a programming error here, not a reason to skip the entry.
            throw new InternalError("Style group " + styles + " does not exist");
          }
          styleNames.addAll(set);
        }
        case '-' -> {
          // Removes the one exact name after '-'. A group name such as "-*text" removes nothing,
          // because group keys never enter the set.
          styleNames.remove(styles.substring(1));
        }
        default -> {
          // A plain name is added unchecked; a name that has no editor simply matches nothing.
          styleNames.add(styles);
        }        
      }
    }
    return styleNames;
  }

  // editor properties for main styles
  private static final PropCnrEditorProperties editProperties =
    new PropCnrEditorProperties(Activator.setupStyle, mainPropNames) {

      // Starts from the full main list and narrows it only when the direct parent is an
      // IStylesFilter; any other parent gets every editor.
      @Override
      public ArrayList<PropertyEditorInfo> getPropertyEditorInfos(PropCnr propCnr) {
        ArrayList<PropertyEditorInfo> editors = super.getPropertyEditorInfos(propCnr);
        // Assumes the container is an EditorStyles; any other PropCnr throws ClassCastException.
        EditorStyles editorStyles = (EditorStyles) propCnr;
        PropCnr parent = propCnr.getParent();
        if (parent instanceof IStylesFilter stylesFilter) {
          // EditorStyles filter property style names
          Set<String> styleNames = expandStyleNames(editorStyles, stylesFilter);
          // Removal goes through the iterator, so the list can shrink while it is being walked.
          Iterator<PropertyEditorInfo> it = editors.iterator();
          while (it.hasNext()) {
            if (!styleNames.contains(it.next().definitionName)) {
              it.remove();
            }
          }
        }
        return editors;
      }
    };
  private static final PropCnrEditorProperties stateEditProperties =
      new PropCnrEditorProperties(Activator.setupStyle, statePropNames) {
  
        // State styles are nested in a main EditorStyles, so the filter is searched one level
        // higher, on the grandparent. Without a filter there, every state editor is returned.
        @Override
        public ArrayList<PropertyEditorInfo> getPropertyEditorInfos(PropCnr propCnr) {
          ArrayList<PropertyEditorInfo> editors = super.getPropertyEditorInfos(propCnr);
          EditorStyles editorStyles = (EditorStyles) propCnr;
          PropCnr parent = propCnr.getParent();
          if (parent != null) {
            parent = parent.getParent();
          }
          if (parent instanceof IStylesFilter stylesFilter) {
            // filter property style names
            Set<String> styleNames = expandStyleNames(editorStyles, stylesFilter);
            Iterator<PropertyEditorInfo> it = editors.iterator();
            while (it.hasNext()) {
              PropertyEditorInfo propertyEditorInfo = it.next();
              // The "states" editor survives every filter, even when the expanded set does not
              // list it.
              if (!"states".equals(propertyEditorInfo.definitionName)) { // filter state
                if (!styleNames.contains(propertyEditorInfo.definitionName)) {
                  it.remove();
                }
              }
            }
          }
          return editors;
        }
      };

  @Override
  public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
    // A container that is not EditorStyles, or is not state styles, gets the main editor
    // properties.
    if (propCnr instanceof EditorStyles editorStyles) {
      if (editorStyles.isStateStyles()) {
        return stateEditProperties;
      }
    }
    return editProperties;
  }

}
