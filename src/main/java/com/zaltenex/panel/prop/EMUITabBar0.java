/*
 * Holds the tab bar's transferable property keys and the editor properties built from them once
 * for the whole class.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EMUITabBar0 extends EUIComp0 {

  /**
   * Mixes plain string keys with Atom constants. EMUITabBar.getTransferProps returns this same
   * array, so a change here affects both the component's transfer list and editProperties.
   */
  static final Object[] transferProps = {"$",
                                             "%extends",
                                               "%extendsPrivate",
                                               "%extendsFinal",
                                               Atom.TITLE,
                                               Atom.TOOLTIP,
                                               Atom.MESSAGE,
                                             "vsSF",
                                             "$OnUICreate",
                                             "$OnUIDestroy",
                                             "$OnUIFocus",
                                             Atom.ENABLED,
                                             Atom.VISIBLE,
                                             Atom.CSS_CLASSNAME,
                                             "barType",
                                             "center",
                                             "fill",
                                             "warnEmpty",
                                         };
  /**
   * Built once when the class is initialised, from the setup panel and transferProps. Every call
   * to getComponentEditProperties returns this single shared object.
   */
  private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

//----------- Methods

  @Override
  public PropCnrEditorProperties getComponentEditProperties() {
    return editProperties;
  }

}
