/*
 * Models a menu bar in the designer's property tree, with the same structure as the menu class but
 * a narrower scope. It accepts menus, menu items and separators as components and uses an
 * EMenuBarLayout. Its predefined layout, styles and preview children are created by
 * addPredefinedPropsImpl or re-read by getPredefinedProps into fields. Verification adds only an
 * empty-bar warning after the base and layout checks, and the transfer property list comes from
 * EUIMenuBar0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIMenuBar;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMenuBar extends UIMenuBar implements IEUIContainer
{
   /**
    * Same keys as the menu's supported styles plus "*image".
    */
   private static final String[] supportedStyles = new String[] {
      "*extends",
      "*font", "*bg", "*text", "*border", "*margin", "*padding", "*opacity", "*image"
   };

   /**
    * Uses the general container designer rather than the menu container designer; clone rebuilds
    * it for the copy.
    */
   private UIContainerDesignerProp designer =
      new UIContainerDesignerProp(this);
   
   private ImagePreview imagePreview;
   private EMenuBarLayout layoutMgr;
   
   private static final Class<?>[] possibleChildren = new Class<?>[0];
   /**
    * No checked or radio items, which matches the context-menu entries registered in EUIMenu that
    * leave those additions off menu bars.
    */
   private static final Class<?>[] possibleCompChildren = new Class<?>[] {
      EUIMenu.class,
      EUIMenuItem.class,
      EUIMenuSeparator.class
   };
   private static final Class<?>[] acceptedLayoutMgrs = new Class<?>[] {
      EMenuBarLayout.class
   };
   private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
      EUIMenuBar.class
   };
   /**
    * Omits OnUITextChange, which a menu accepts.
    */
   private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
      AnnotationType.OnUICreate, AnnotationType.OnUIDestroy
   };

   public EUIMenuBar() {
   }
   
   public EUIMenuBar(Atom name)
   {
      super(name);
   }

   @Override
   public EUIComps createCompsCnr()
   {
      return new EUIComps(Atom.COMPONENTS);
   }
   
   @Override
   public Styles createStyles()
   {
      return new EditorStyles(Atom.STYLES);
   }

   @Override
   public void addPredefinedPropsImpl() throws PropException
   {
      // Same steps as in EUIMenu, but the layout child is an EMenuBarLayout, the only type
      // accepted by acceptedLayoutMgrs.
      this.layoutMgr = maybeAddProp(new EMenuBarLayout(Atom.LAYOUT_MANAGER));
      this.styles = maybeAddProp(createStyles());
      this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
   }
   
   @Override
   public void getPredefinedProps()
   {
      super.getPredefinedProps();
      this.layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMenuBarLayout.class);
      this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
   }

   @Override
   public EMenuBarLayout getLayoutMgr()
   {
      return layoutMgr;
   }

   @Override
   public ImagePreview getImagePreview()
   {
      return imagePreview;
   }

   @Override
   public EUIComps getCompsCnr()
   {
      // The cast relies on createCompsCnr having built the components container as an EUIComps.
      return (EUIComps)super.getCompsCnr();
   }
   
   @Override
   public UIContainerDesignerProp getDesigner()
   {
      return designer;
   }
   
   @Override
   public Image getCNImage(boolean mobile)
   {
      return ApplicationUI.getInstance().imageUIMenuBar;
   }
   
   @Override
   public String getCNDescriptionType()
   {
      return "Menu bar";
   }
   
   @Override
   public EUIMenuBar clone()
   {
      final EUIMenuBar c = (EUIMenuBar)super.clone();
      // Gives the copy a designer bound to itself instead of sharing this bar's designer.
      c.designer = new UIContainerDesignerProp(c);
      return c;
   }

   @Override
   public Class<?>[] getPossibleChildren() {
      return possibleChildren;
   }

   @Override
   public Class<?>[] getPossibleCompChildren() {
      return possibleCompChildren;
   }

   @Override
   public Class<?>[] getAcceptedLayoutMgrs()
   {
      return acceptedLayoutMgrs;
   }
   
   @Override
   public String getStylesName(EditorStyles styles)
   {
      return "Menu bar styles";
   }
   
   @Override
   public String[] getSupportedStyles(EditorStyles styles)
   {
      return supportedStyles;
   }
   
   @Override
   public Class<?>[] getExtendsPossibleClasses()
   {
      return extendsPossibleClasses;
   }
   
   @Override
   public String getSelectPropDialogTitle()
   {
      return "Select Extends Menu bar";
   }
   
   @Override
   public ViewerFilter getSelectPropViewerFilter()
   {
      // Restricts the extends selection dialog to EUIMenuBar, the same class that
      // getExtendsPossibleClasses returns.
      return new SelectPropViewerFilter(extendsPossibleClasses);
   }
   
   @Override
   public AnnotationType[] getMethodReferenceAnnotationTypes()
   {
      return methodReferenceAnnotationTypes;
   }
   
   @Override
   public IStatus isLinkCapable(LinkData data)
   {
      return isUIComponentLinkCapable(data);
   }
   
   @Override
   public Collection<ILinkOperation> getLinkOperations(LinkData data)
   {
      return getUIComponentLinkOperations(data);
   }
   
   @Override
   public boolean verify(PropVerification verification)
   {
      // A failing base verification stops here with false, so the layout and emptiness checks are
      // skipped.
      if (!super.verify(verification))
         return false;
      
      this.designer.verifyComponentLayout(verification);
      
      // The only content rule for a bar is emptiness; separator placement is checked only in
      // EUIMenu.
      int len = getComponents().length;
      if (len == 0)
         verification.add(new PropVerificationError("empty", PropVerificationError.Severity.WARNING,
            "Menu bar", this, "Menu bar is empty", new String[0]));
      
      // The empty-bar warning does not fail verification.
      return true;
   }

   @Override
   public Object[] getTransferProps()
   {
      return EUIMenuBar0.props;
   }
}
