/*
 * Extends the server-side distribution properties with editor support: a designer, a fixed tooltip
 * layout, the project directory used to resolve the destination Jar, and a verify pass that adds
 * errors and warnings to a PropVerification. The project directory comes from setLoadedFile, or
 * failing that from the module set by setModule. verify needs one of them whenever a destination
 * Jar name is given, because it resolves that name against the directory. The module also drives
 * the checks on the modules list: it excludes the module's own project and requires its
 * dependencies. clone rebinds the designer so each copy has its own.
 */
package com.zaltenex.app.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.server.app.prop.ServerAppDistributionProps;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class AppDistributionProps extends ServerAppDistributionProps implements IPropDesigner, ITooltipPropList {

   /** The designer */
   private AppDistributionDesignerProp designer = new AppDistributionDesignerProp(this);
   /**
    * Reference to the current Module, or null if not set.
    */
   private ModuleModel module;

   /**
    * Header, separator and spacer entries divide the tooltip into groups; the string keys are the
    * same property names that verify reads.
    */
   private static final List<TooltipItem> tooltipList = List.of(
         TooltipItem.HEADER_IMAGE_DESCR_TYPE,
         TooltipItem.SEPARATOR,
         TooltipItem.newNormal("Name", Atom.NAME),
         TooltipItem.newNormal("Description", Atom.DESCR),
         TooltipItem.SPACER_8PX,
         TooltipItem.newNormal("Group ID", "groupID"),
         TooltipItem.newNormal("Developer ID", "developerID"),
         TooltipItem.newNormal("Register app", "registerApp"),
         TooltipItem.newNormal("Registered App ID", "registeredAppID"),
         TooltipItem.SPACER_8PX,
         TooltipItem.newNormal("Destination Jar", "destJar"),
         TooltipItem.newNormal("Jar compression", "jarCompression"),
         TooltipItem.newNormal("Jar sealing", "jarSeal"),
         TooltipItem.newNormal("Jar obfuscation", "jarObfuscation"),
         TooltipItem.newNormal("Jar signing", "jarSign"),
         TooltipItem.SPACER_8PX,
         TooltipItem.newNormal("Include app source", "includeAppSource"),
         TooltipItem.newNormal("Include externals", "includeExternals"),
         TooltipItem.SPACER_8PX,
         TooltipItem.newNormal("Include modules", "modules")
         );

   /**
    * Constructor.
    */
   public AppDistributionProps() {
      super();
   }
   
   /**
    * Constructor.
    *
    * @param atom The name of this properties
    */
   public AppDistributionProps(Atom atom) {
      super(atom);
   }

   /**
    * Set current Module. When set, verification reports an error if the modules this module depends on are not specified.
    *
    * @param module The current/calling module
    */
   public void setModule(ModuleModel module) {
      // verify also uses the module to reject its own project in the modules list, and
      // getProjectDir uses it as the fallback source of the directory.
      this.module = module;
   }

   /**
    * Sets the project directory from the loaded properties file.
    *
    * @param propFile The properties file in zalteNex Module project
    */
   public void setLoadedFile(IFile propFile) {
      // Takes the location of the workspace project that owns the file, not the file's folder, so
      // a file in a subfolder still resolves Jar paths from the project root.
      projectDir = propFile.getProject().getLocation().toFile();
   }

   /**
    * Sets the project directory from a properties file loaded from outside the workspace: the
    * directory holding the file, as a ".iiziApp" file lies at the top of its project.
    *
    * @param propFile The properties file
    */
   public void setLoadedFile(File propFile) {
      projectDir = propFile.getParentFile();
   }

   /**
    * Get the project directory.
    * @return The project directory
    */
   public File getProjectDir() {
      // A directory set by setLoadedFile wins over the module; with neither set, the call fails
      // with InternalError, which verify reaches whenever a Jar name is present.
      if (projectDir != null) {
         return projectDir;
      }
      if (module == null) {
         throw new InternalError("ModuleModel is not st, cannot return project directory");
      }
      return module.getProject().getLocation().toFile();
   }

   @Override
   public AppDistributionDesignerProp getDesigner() {
      return designer;
   }

   @Override
   public AppDistributionProps clone() {
      // A fresh designer bound to the clone is made so the copy does not share the original's
      // designer.
      AppDistributionProps clone = (AppDistributionProps)super.clone();
      clone.designer = new AppDistributionDesignerProp(clone);
      return clone;
   }

   @Override
   public List<TooltipItem> getTooltipPropertyList() {
      return tooltipList;
   }

   @Override
   public boolean verify(PropVerification verification) {
      // If the inherited checks fail, none of the checks below run; otherwise every problem is
      // recorded in verification, and the method returns true whatever it found.
      if (!super.verify(verification)) {
         return false;
      }

      // Registration needs Name, Description and at least one of Group ID or Developer ID; a
      // missing property is reported against this container by key, an empty one against the
      // property itself.
      if (doRegisterApp()) {
         StringProp nameProp = getProp(Atom.NAME, StringProp.class);
         if (nameProp == null) {
            verification.add(new PropVerificationError(this, Atom.NAME, PropVerificationError.Severity.ERROR, "Name", "Register app requires Name to be filled in"));
         } else if (nameProp.getString().isEmpty()) {
            verification.add(new PropVerificationError("name", PropVerificationError.Severity.ERROR, "Name", (GProp)nameProp, "Register app requires Name to be filled in"));
         }
         StringProp descrProp = getProp(Atom.DESCR, StringProp.class);
         if (descrProp == null) {
            verification.add(new PropVerificationError(this, Atom.DESCR, PropVerificationError.Severity.ERROR, "Description", "Register app requires Description to be filled in"));
         } else if (descrProp.getString().isEmpty()) {
            verification.add(new PropVerificationError("descr", PropVerificationError.Severity.ERROR, "Description", (GProp)descrProp, "Register app requires Description to be filled in"));
         }

         String groupID = getGroupID();
         String developerID = getDeveloperID();
         // When both IDs are empty, both fields are marked in error; the signing, sealing and
         // source checks run only once at least one ID is filled in.
         if (groupID.isEmpty() && developerID.isEmpty()) {
            StringProp grpProp = getProp("groupID", StringProp.class);
            if (grpProp == null) {
               verification.add(new PropVerificationError(this, "groupID", PropVerificationError.Severity.ERROR, "Group ID", "Register app requires Group ID or Developer ID to be filled in"));
            } else {
               verification.add(new PropVerificationError("grp", PropVerificationError.Severity.ERROR, "Group ID", (GProp)grpProp, "Register app requires Group ID or Developer ID to be filled in"));
            }
            StringProp devProp = getProp("developerID", StringProp.class);
            if (devProp == null) {
               verification.add(new PropVerificationError(this, "developerID", PropVerificationError.Severity.ERROR, "Developer ID", "Register app requires Group ID or Developer ID to be filled in"));
            } else {
               verification.add(new PropVerificationError("dev", PropVerificationError.Severity.ERROR, "Developer ID", (GProp)devProp, "Register app requires Group ID or Developer ID to be filled in"));
            }
         } else {
            // Signing or sealing being switched off each gives a warning rather than an error.
            boolean jarSeal = doJarSeal();
            boolean jarSign = doJarSign();
            if (jarSign == false) {
               BoolProp signProp = getProp("jarSign", BoolProp.class);
               if (signProp == null) {
                  verification.add(new PropVerificationError(this, "jarSign", PropVerificationError.Severity.WARNING, "Signing", "Signing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
               } else {
                  verification.add(new PropVerificationError("sign", PropVerificationError.Severity.WARNING, "Signing", (GProp)signProp, "Signing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
               }
            }
            if (jarSeal == false) {
               BoolProp sealProp = getProp("jarSeal", BoolProp.class);
               if (sealProp == null) {
                  verification.add(new PropVerificationError(this, "jarSeal", PropVerificationError.Severity.WARNING, "Sealing", "Sealing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
               } else {
                  verification.add(new PropVerificationError("sign", PropVerificationError.Severity.WARNING, "Sealing", (GProp)sealProp, "Sealing the Jar file is a must HIGHLY recommended as the app otherwise could be changed by another developer"));
               }
            }

            BoolProp inclAppSrcProp = getProp("includeAppSource", BoolProp.class);
            if (inclAppSrcProp != null) {
               // The source warning is raised only when source inclusion, signing and sealing are
               // all switched on.
               if (inclAppSrcProp.getBool() && jarSign && jarSeal) {
                  verification.add(new PropVerificationError("nosrc", PropVerificationError.Severity.WARNING, "Include app's source", (GProp)inclAppSrcProp, "You should NEVER include the source of the App"));
               }
            }
         }
      }

      // The Jar name checks run whether or not the app is registered; a missing or empty name is
      // only a warning, while a bad path is an error.
      StringProp destJarProp = getProp("destJar", StringProp.class);
      if (destJarProp == null) {
         verification.add(new PropVerificationError(this, "destJar", PropVerificationError.Severity.WARNING, "Jar file name", "Jar file name must be defined"));
      } else {
         String fname = destJarProp.getString();
         if (fname.isEmpty()) {
            verification.add(new PropVerificationError("fn", PropVerificationError.Severity.WARNING, "Jar file name", (GProp)destJarProp, "Jar file name must be specified"));
         } else {
            // The extension test is case-sensitive, so "app.JAR" is warned about.
            if (!fname.endsWith(".jar")) {
               verification.add(new PropVerificationError("ext", PropVerificationError.Severity.WARNING, "Jar file name", (GProp)destJarProp, "File extension must be \".jar\""));
            }

            String errMsg = null;
            File projectDir = getProjectDir();
            try {
               // A relative name resolves against the project directory: "dist/app.jar" in project
               // /ws/p gives /ws/p/dist/app.jar, whose folder /ws/p/dist must already exist. An
               // absolute name is used as is, since Path.resolve returns an absolute argument
               // unchanged.
               File destFile = projectDir.toPath().resolve(fname).toFile();
               File destDir = destFile.getParentFile();
               if (destDir == null) {
                  errMsg = "Invalid destination directory for Jar file: " + destFile.getPath();
               } else if (!destDir.isDirectory()) {
                  errMsg = "Destination directory '" + destDir.getAbsolutePath() + "' does not exist";
               }
            } catch (InvalidPathException e) {
               errMsg = "Invalid path for destination directory '" + fname + ": " + e.getMessage();
            }
            if (errMsg != null) {
               verification.add(new PropVerificationError("fn", PropVerificationError.Severity.ERROR, "Jar file name", (GProp)destJarProp, errMsg));
            }
         }
      }

      // Stays null when there is no modules property, which the dependency check below treats like
      // an empty list.
      String projectNamesStr = null;
      StringProp modulesProp = getProp("modules", StringProp.class);
      if (modulesProp != null) {
         projectNamesStr = modulesProp.getString();
         if (!projectNamesStr.isEmpty()) {
            // n numbers the error keys e0, e1 and so on, so each problem reported for this list
            // has its own key.
            int n = 0;
            HashSet<String> projectNames = new HashSet<>();
            // Names are split on commas with no trimming, so "a, b" checks " b"; ",a" reports an
            // empty name, but String.split drops trailing empty strings, so "a," does not.
            for (String projectName : projectNamesStr.split(",")) {
               if (projectName.isEmpty()) {
                  verification.add(new PropVerificationError("e" + n++, PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, "Project name is empty"));
               } else {
                  // One name can collect several errors: "p,p", where p is the current module,
                  // gives a current-module error for each entry plus a duplicate error for the
                  // second.
                  if (module != null && module.getProject().getName().equals(projectName)) {
                     verification.add(new PropVerificationError("e" + n++, PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, "Do not specify the current Module '" + projectName + "'"));
                  }
                  if (projectNames.contains(projectName)) {
                     verification.add(new PropVerificationError("e" + n++, PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, "Duplicate Module '" + projectName + "' entry"));
                  }
                  projectNames.add(projectName);

                  IProject moduleProject = null;
                  try {
                     // Any exception from the workspace lookup is swallowed and leaves the project
                     // null, which is then reported as not found.
                     moduleProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                  } catch (Exception e) {
                     // ignore
                  }
                  // A project must exist, be accessible and be registered with ProjectManager to
                  // count as a Module.
                  if (moduleProject == null || !moduleProject.isAccessible()) {
                     verification.add(new PropVerificationError("e" + n++, PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, "Project '" + projectName + "' is not found"));
                  } else if (!ProjectManager.getInstance().isRegistered(moduleProject)) {
                     verification.add(new PropVerificationError("e" + n++, PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, "Project '" + projectName + "' is not a Module project"));
                  }
               }
            }
         } else {
            // A list that is present but empty is only a warning here; the dependency check below
            // may still raise an error for it.
            verification.add(new PropVerificationError("mod", PropVerificationError.Severity.WARNING, "Modules", (GProp)modulesProp, "Project name is empty"));
         }
      }

      // With a current module and no listed modules, every module it references must be listed;
      // for example, references A and B give "Dependent Modules must be specified: A, B".
      if (module != null && (projectNamesStr == null || projectNamesStr.isEmpty())) {
         String[] parentModules = module.getModuleNameReferences();
         if (parentModules.length > 0) {
            String errMsg = "Dependent " + (parentModules.length == 1 ? "Module must be specified: " + parentModules[0] : "Modules must be specified: " + String.join(", ", parentModules));
            modulesProp = getProp("modules", StringProp.class);
            // A missing property is reported against this container by key, an existing empty one
            // against the property.
            if (modulesProp == null) {
               verification.add(new PropVerificationError(this, "modules", PropVerificationError.Severity.ERROR, "Modules", errMsg));
            } else {
               verification.add(new PropVerificationError("modules", PropVerificationError.Severity.ERROR, "Modules", (GProp)modulesProp, errMsg));
            }
         }
      }

      return true;
   }

}
