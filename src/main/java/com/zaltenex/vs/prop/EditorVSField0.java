/*
 * Holds the fixed list of properties the editor shows for a virtual space field, with its five $On
 * method-reference entries. One shared PropCnrEditorProperties built from it with
 * Activator.setupVS is returned for every display.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

/**
 * Provides the editable properties of a virtual space field.
 */
public class EditorVSField0 implements IPropCnrEditorProperties {
   private static final Object[] propNames = new Object[] {
      "$",
      "%extends",
      "%extendsPrivate",
      "%extendsFinal",
      Atom.DESCR,
      Atom.MSG,
      Atom.MCAT,
      Atom.ENABLED,
      Atom.READONLY, 
      Atom.VISIBLE, 
      Atom.SELECTED,
      IVSComponent.ATOM_IGNORE_UI_FOCUS,
      "$OnVSCreate",
      "$OnVSDestroy",
      "$OnVSFocus",
      "$OnVSChange", 
      "$OnVSState",
   };
   
   /**
    * Built once when the class loads; getEditProperties ignores its argument and returns this
    * instance.
    */
   private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS, propNames);
   
   public EditorVSField0() {
   }
   
   public PropCnrEditorProperties getEditProperties(PropCnr display) {
      return editProperties;
   }
}
