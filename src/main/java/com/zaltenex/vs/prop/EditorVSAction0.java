/*
 * Holds the fixed list of properties the editor shows for an action and wraps it, together with
 * Activator.setupVS, in one PropCnrEditorProperties. That single instance is built once and handed
 * out for every display.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

/**
 * Provides the editable properties of a VS action.
 */
public class EditorVSAction0 implements IPropCnrEditorProperties {
   /**
    * Entries mix plain string keys and Atom constants; the five $On entries match the five
    * method-reference annotation types that EditorVSAction declares.
    */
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
      "$OnVSState",
      "$OnVSAction",
      "vsTarget",
      "timeout",
      "async",
      "animation=actionAnimation",
      "lockUI",
      "waitMsg",
      Atom.DELAY,
   };
   
   /**
    * Built once when the class loads and shared by all callers.
    */
   private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS, propNames);
   
   public EditorVSAction0() {
   }
   
   public PropCnrEditorProperties getEditProperties(PropCnr display) {
      // The display argument is ignored; every call returns the same shared instance.
      return editProperties;
   }
}
