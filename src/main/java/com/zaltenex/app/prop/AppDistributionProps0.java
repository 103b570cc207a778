/*
 * Provides the editor layout for distribution containers: one shared PropCnrEditorProperties,
 * built from the distribution editor setup and the fixed key list, is returned whatever container
 * is passed.
 */
package com.zaltenex.app.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class AppDistributionProps0 implements IPropCnrEditorProperties  {
   
   /** All property keys to be shown in the editor */
   private static final Object[] propertyKeys = new Object[] {
         Atom.NAME, Atom.DESCR,
         "groupID", "developerID", "registerApp", "registeredAppID",
         "destJar", "jarSign", "jarSeal", "jarCompression", "jarObfuscation",
         "includeExternals", "includeAppSource",
         "modules"
   };

   /** The instance used for every instance of PropCnr */
   private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupAppDist, propertyKeys);

   @Override
   public PropCnrEditorProperties getEditProperties(PropCnr propertyCnr) {
      return editProperties;
   }

}
