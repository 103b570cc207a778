/*
 * Holds the fixed list of properties the editor shows for a table column header, including its
 * value type, null and pattern settings. One shared PropCnrEditorProperties built from it with
 * Activator.setupVS is returned for every display.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Provides the editable properties of a table column header.
 */
public class EditorVSColumnHeader0 implements IPropCnrEditorProperties {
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
      "$OnVSChange", 
      "$OnVSFocus", 
      "$OnVSState",
      
      Atom.TYPE,
      Atom.NULL,
      Atom.PATTERN,
   };
   
   /**
    * Built once when the class loads; getEditProperties ignores its argument and returns this
    * instance.
    */
   private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS, propNames);
   
   public EditorVSColumnHeader0() {
   }
   
   public PropCnrEditorProperties getEditProperties(PropCnr display) {
      return editProperties;
   }
}
