package com.zaltenex.style.prop;

/**
 * Implemented by containers that own EditorStyles, to restrict which style properties are shown
 * and to name the styles node.
 */
public interface IStylesFilter {

  /**
   * Supported property names come from Styles
   * 
   * @see EditorStyles0
   * 
   * %styleX,styleY,styleZ
   * *text, means text group, a list of styleName
   * styleX
   * -styleY, not, can be used after complex expression, prop name can be one or more
   * 
   * entries of the *extends group:
   * *extends %extendsStyle
   * *extends %extendsPrivate
   * *extends %extendsFinal
   * 
   * @param forStyles
   * @return supported property names, see above examples
   */
  public String[] getSupportedStyles(EditorStyles forStyles);

  public String getStylesName(EditorStyles forStyles);

}
