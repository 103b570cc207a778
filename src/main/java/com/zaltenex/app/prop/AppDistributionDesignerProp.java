/*
 * Supplies the designer-side view of an application distribution property container: the editor
 * setup, the tree image and label, a styled label showing the destination Jar, and which commands
 * are refused. Most answers depend on whether the bound container is an AppDistributionProps;
 * other containers fall back to the superclass or get null.
 */
package com.zaltenex.app.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class AppDistributionDesignerProp extends DesignerProp {

   /**
    * Constructor.
    *
    * @param propCnr The PropCnr container this instance will be used in
    */
   AppDistributionDesignerProp(PropCnr propCnr) {
      super(propCnr);
   }

   @Override
   protected PropertyEditorSetup getPropertyEditorSetup() {
      return Activator.setupAppDist;
   }

   @Override
   public Image getCNImage(int viewFlags) {
      return propertyContainer instanceof AppDistributionProps ? ApplicationUI.getInstance().getImage("iizi_distribution.png") : null;
   }

   @Override
   public String getCNText(int viewFlags) {
      return propertyContainer instanceof AppDistributionProps ? "Distribution" : super.getCNText(viewFlags);
   }

   @Override
   public StyledString getCNStyledText(int viewFlags) {
      // For a distribution container getCNText always gives "Distribution", so the null test
      // passes; a destination of "out/app.jar" yields "Distribution   (out/app.jar)", with the
      // suffix in decoration style.
      if (getCNText(0) != null && propertyContainer instanceof AppDistributionProps) {
         AppDistributionProps props = (AppDistributionProps)propertyContainer;
         StyledString ret = new StyledString("Distribution");
         String destJar = props.getDestinationJar();
         if (destJar != null) {
            ret.append("   (" + destJar + ")", StyledString.DECORATIONS_STYLER);
         }
         return ret;
      }
      return super.getCNStyledText(viewFlags);
   }

   @Override
   public String getCNDescriptionType() {
      return "Application distribution configuration";
   }

   @Override
   public String canPerform(int command) {
      // A returned string is the reason the command is refused; for move and delete, containers
      // other than AppDistributionProps get null here without the superclass being consulted.
      switch (command) {
      case OP_MOVE: // move
         return propertyContainer instanceof AppDistributionProps ? "Cannot move container" : null;

      case OP_DELETE: // delete
         return propertyContainer instanceof AppDistributionProps ? "Cannot delete container" : null;
      }
      return super.canPerform(command);
   }

}
