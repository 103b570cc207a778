/*
 * Keeps for each side a colour from the CSS colour helper and one set in code, and lets the code
 * colour win: a CSS call is only remembered while a code colour is set, and setting the code
 * colour to null shows the remembered CSS colour.
 */
package com.galvedor.swt.widget;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * CCombo whose colours set in code take priority over colours applied by the CSS engine.
 */
public class IZ_CCombo extends CCombo {

  public IZ_CCombo(Composite parent, int style) {
    super(parent, style);
  }

  @Override
  protected void checkSubclass () {}

  private Color cssForeground;
  private Color cssBackground;

  @Override
  public void setForeground(Color color) {
    // getCallerClass names the class that called setForeground directly, so a CSS colour passed
    // through any other class counts as set in code.
    boolean fromCSS = StackWalker
      .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName()
      .equals("org.eclipse.e4.ui.css.swt.helpers.CSSSWTColorHelper");

    if (fromCSS) {
      cssForeground = color;
    } else {
      foreground = color;
    }
        
    if (fromCSS) {
      // Example: code sets red, then CSS sets blue: blue is stored, red stays shown.
      if (foreground != null)
        return;
    } else {

      if (color == null) {
        color = cssForeground;
      }
    }
    super.setForeground(color);
  }

  @Override
  public void setBackground(Color color) {
    boolean fromCSS = StackWalker
      .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName()
      .equals("org.eclipse.e4.ui.css.swt.helpers.CSSSWTColorHelper");

    if (fromCSS) {
      cssBackground = color;
    } else {
      background = color;
    }

    if (fromCSS) {
      if (background != null)
        return;
    } else {

      if (color == null) {
        color = cssBackground;
      }
    }
    super.setBackground(color);
  }

  private Color foreground;
  private Color background;

}
