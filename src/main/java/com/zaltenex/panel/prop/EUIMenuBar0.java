/*
 * Holds the menu bar's editor property list, which EUIMenuBar.getTransferProps also returns, and
 * offers one editor-properties object built from that list.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIMenuBar0 extends EUIComp0
{
   /**
    * Compared with the menu's default list, it drops OnUITextChange and the text and icon entries,
    * and adds "delay" and "passiveDelay".
    */
   static final Object[] props = {
      "$",
      "%extends", "%extendsPrivate", "%extendsFinal",
      Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
      "$OnUICreate", "$OnUIDestroy",
      Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME, "delay", "passiveDelay", "warnEmpty"
   };
   
   private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, props);

   @Override
   public PropCnrEditorProperties getComponentEditProperties()
   {
      return editProperties;
   }
}
