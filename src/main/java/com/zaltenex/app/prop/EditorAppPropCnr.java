package com.zaltenex.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.server.app.prop.AppPropCnr;

/**
 * Editor-side subclass of AppPropCnr. It adds no behaviour of its own and only passes its
 * constructors through.
 */
public class EditorAppPropCnr extends AppPropCnr {
   
   public EditorAppPropCnr() {
      super();
   }

   /**
    * Constructor.
    *
    * @param atom The name of this properties
    */
   public EditorAppPropCnr(Atom atom) {
      super(atom);
   }

}
