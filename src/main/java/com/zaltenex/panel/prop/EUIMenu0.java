/*
 * Chooses which property list the editor shows for a menu. Starting from the container's parent,
 * it walks up the ancestors and stops at the first context menu, panel owner, property file or
 * property folder. Only a context menu found on that walk selects the context-menu list, which
 * adds the swipe, default, background and text color entries and drops the CSS class name.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

public class EUIMenu0 implements IPropCnrEditorProperties
{
   static final Object[] menuProps = {
      "$",
      "%extends", "%extendsPrivate", "%extendsFinal",
      Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
      "$OnUICreate", "$OnUIDestroy", "$OnUITextChange",
      "$text=$ksText", "$icon=menuImage",
      Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME, "warnEmpty"
   };
   
   private static final Object[] contextMenuProps = {
      "$",
      "%extends", "%extendsPrivate", "%extendsFinal",
      "$text=$ksText", "$icon=menuImage",
      Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
      "lead=swipeLead", "default=swipeDefault", "bg=cmBgColor", "fg=cmFgColor",
      "$OnUICreate", "$OnUIDestroy", "$OnUITextChange",
      Atom.ENABLED, Atom.VISIBLE, "warnEmpty"
   };

   private static final PropCnrEditorProperties defaultEditProperties =
      new PropCnrEditorProperties(Activator.setupPanel, menuProps);
   private static final PropCnrEditorProperties contextEditProperties =
      new PropCnrEditorProperties(Activator.setupPanel, contextMenuProps);

   
   @Override
   public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
   {
      boolean isContextMenu = false;
      // isContextMenu holds the result for the last parent tested. A context menu that sits above
      // a panel owner is never reached, and running off the top leaves the value false.
      for (PropCnr parent = propCnr.getParent(); parent != null; parent = parent.getParent())
      {
         isContextMenu = parent instanceof UIContextMenu;
         if (isContextMenu || parent instanceof IUIPanelOwner ||
            parent.isPropFile() || parent.isPropFolder())
            break;
      }

      return isContextMenu ? contextEditProperties : defaultEditProperties;
   }
}
