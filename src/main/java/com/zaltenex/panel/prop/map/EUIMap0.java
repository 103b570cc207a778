/*
 * Holds the list of props a map component transfers and the editor properties built from that
 * list, which EUIMap returns.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIMap0 extends EUIComp0 {

   /**
    * Entries are plain names, Atom constants or "name=key" strings. The field is package-private
    * so that EUIMap.getTransferProps can return it.
    */
   static final Object[] transferProps = new Object[] {
            "$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE,
            "$OnUICreate", "$OnUIDestroy", "$OnUIFocus", Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
            "mapTypeId=map_mapTypeId", "vmapTypeId=map_vmapTypeId", "gest=map_gestureHandling",
            "latitude=map_latitude", "vlatitude=map_vlatitude", "longitude=map_longitude",
            "vlongitude=map_vlongitude", "zoom=map_zoom", "vzoom=map_vzoom", "maxZoom=map_maxZoom",
            "minZoom=map_minZoom", "scrollwheel=map_scrollwheel", "keyboardShortcuts=map_keyboardShortcuts",
            "zoomControl=map_zoomControl", "panControl=map_panControl", "typeControl=map_typeControl",
            "streetViewControl=map_streetViewControl",
   };

   /**
    * Built once, at class load, from Activator.setupPanel and transferProps, and shared by every
    * instance.
    */
   private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

   @Override
   public PropCnrEditorProperties getComponentEditProperties() {
      return editProperties;
   }
}
