package com.zaltenex.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;

/**
 * Editor-side subclass of ModuleProjectPropCnr. It adds no behaviour of its own and passes both
 * constructors straight to the superclass.
 */
public class EditorModuleProjectPropCnr extends ModuleProjectPropCnr {
   
   public EditorModuleProjectPropCnr() {
      super();
   }

   /**
    * Constructor.
    *
    * @param atom The name of this properties
    */
   public EditorModuleProjectPropCnr(Atom atom) {
      super(atom);
   }
   

}
