/*
 * Models a menu in the designer's property tree and defines what it may contain, where it may be
 * placed, which styles and event annotations apply, and how it checks itself. A static block hands
 * Startup.callOnStart a callback that registers context-menu entries for moving menu components
 * and for adding menus, items, checked items, radio items and separators. Each add action looks up
 * the COMPONENTS container from the data behind the clicked designer prop, builds a child with a
 * name from that container, and inserts it through PropHelper.doAdd with the given undo/redo
 * handler. The layout, styles and preview children are either created by addPredefinedPropsImpl or
 * re-read by getPredefinedProps into fields. verify reports warnings for separator placement, for
 * an empty menu, and for context-menu-only properties on a menu outside a context menu. The
 * transfer property list is shared with EUIMenu0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.creator.TextPromptCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIMenu;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMenu extends UIMenu implements IEUIContainer, IInitializeSampleData, IAddUICompProvider<EUIMenu>
{
   /**
    * Style keys offered to the styles editor; getSupportedStyles returns this same array whatever
    * EditorStyles it is given.
    */
   private static final String[] supportedStyles = new String[] {
      "*extends",
      "*font", "*bg", "*text", "*border", "*margin", "*padding", "*opacity"
   };

   /**
    * Registered below for menu bars, context menus and menus, so a menu can be added to any of
    * them.
    */
   private static final ContextMenuActionAdapter addMenuAction =
      new ContextMenuActionAdapter()
      {
         @Override
         public void run(DesignerProp designerProp, IPropUndoRedo undoRedo)
         {
            // Get the UIComps container of the component where the context menu was fired.
            UIComps uiComps = Activator.fileToData(designerProp).
               getPropCnr().getProp(Atom.COMPONENTS, UIComps.class);
            // The container supplies the new name from the "menu" prefix, so the name comes from
            // the target container rather than from this class.
            EUIMenu newMenu = new EUIMenu(uiComps.createUniqueAtom("menu"));
            // The operation argument is not used by a menu's sample data, so 0 is passed.
            newMenu.initializeSampleData(0);
            // Passing undoRedo lets the insertion be undone as a single step under the "Add menu"
            // label.
            PropHelper.doAdd("Add menu", uiComps, newMenu, undoRedo, true);
         }
      };
   
   private static final ContextMenuActionAdapter addMenuItemAction =
      new ContextMenuActionAdapter()
      {
         @Override
         public void run(DesignerProp designerProp, IPropUndoRedo undoRedo)
         {
            UIComps uiComps = Activator.fileToData(designerProp).
               getPropCnr().getProp(Atom.COMPONENTS, UIComps.class);
            // Same pattern as the menu action: name from the container with the "menuItem" prefix,
            // seeded, then added under its own undo label.
            EUIMenuItem newMenuItem = new EUIMenuItem(uiComps.createUniqueAtom("menuItem"));
            newMenuItem.initializeSampleData(0);
            PropHelper.doAdd("Add menu item", uiComps, newMenuItem, undoRedo, true);
         }
      };
   
   private static final ContextMenuActionAdapter addCheckedMenuItemAction =
      new ContextMenuActionAdapter()
      {
         @Override
         public void run(DesignerProp designerProp, IPropUndoRedo undoRedo)
         {
            UIComps uiComps = Activator.fileToData(designerProp).
               getPropCnr().getProp(Atom.COMPONENTS, UIComps.class);
            EUICheckedMenuItem newCheckedMenuItem =
               new EUICheckedMenuItem(uiComps.createUniqueAtom("checkedMenuItem"));
            newCheckedMenuItem.initializeSampleData(0);
            PropHelper.doAdd("Add checked menu item", uiComps, newCheckedMenuItem, undoRedo, true);
         }
      };
   
   private static final ContextMenuActionAdapter addRadioMenuItemAction =
      new ContextMenuActionAdapter()
      {
         @Override
         public void run(DesignerProp designerProp, IPropUndoRedo undoRedo)
         {
            UIComps uiComps = Activator.fileToData(designerProp).
               getPropCnr().getProp(Atom.COMPONENTS, UIComps.class);
            EUIRadioMenuItem newRadioMenuItem =
               new EUIRadioMenuItem(uiComps.createUniqueAtom("radioMenuItem"));
            newRadioMenuItem.initializeSampleData(0);
            PropHelper.doAdd("Add radio menu item", uiComps, newRadioMenuItem, undoRedo, true);
         }
      };
   
   private static final ContextMenuActionAdapter addSeparatorAction =
      new ContextMenuActionAdapter()
      {
         @Override
         public void run(DesignerProp designerProp, IPropUndoRedo undoRedo)
         {
            UIComps uiComps = Activator.fileToData(designerProp).
               getPropCnr().getProp(Atom.COMPONENTS, UIComps.class);
            // A separator is added as soon as it is built; unlike the other add actions, no sample
            // data call is made on it.
            EUIMenuSeparator menuSeparator = new EUIMenuSeparator(uiComps.createUniqueAtom("sep"));
            PropHelper.doAdd("Add menu separator", uiComps, menuSeparator, undoRedo, true);
         }
      };
   
   //
   // NOTE: This static initialization must always be after all the context menu
   // adapter actions constants so they are initialized before calling addCommandContributionItem().
   //
   static
   {
      // The registration runs inside the callback passed to Startup.callOnStart, so the
      // ImageRegistry and ApplicationUI singletons are looked up only when that callback runs.
      Startup.callOnStart(() -> {
         ImageRegistry irs = ImageRegistry.getInstance();
         ApplicationUI ui = ApplicationUI.getInstance();
         
         // Common actions.
         final ContextMenuItem moveUpCMI = new ContextMenuItem("Move Up", "U",
            irs.get("move_up.gif"), DesignerProp.moveUpProperty);
         // Starts the move entries with a separator so they form their own group in the context
         // menu.
         moveUpCMI.setSeparatorBefore();
         // Move Up and Move Down are attached to all five menu component classes, whereas each add
         // entry targets its own subset of containers.
         DesignerProp.addCommandContributionItem(moveUpCMI,
            EUIMenu.class, EUIMenuItem.class, EUIMenuSeparator.class,
            EUICheckedMenuItem.class, EUIRadioMenuItem.class);
         ContextMenuItem moveDownCMI = new ContextMenuItem("Move Down", "D",
            irs.get("move_down.gif"), DesignerProp.moveDownProperty);
         DesignerProp.addCommandContributionItem(moveDownCMI,
            EUIMenu.class, EUIMenuItem.class, EUIMenuSeparator.class,
            EUICheckedMenuItem.class, EUIRadioMenuItem.class);
         
         // Add actions.
         ContextMenuItem addMenuCMI = new ContextMenuItem("Add Menu",
            ui.getNewImageDescriptor(ui.imageUIMenu),
            addMenuAction);
         addMenuCMI.setSeparatorBefore();
         // Add Menu and Add Menu Item go on menu bars, context menus and menus; the checked, radio
         // and separator entries below are registered only for context menus and menus.
         DesignerProp.addCommandContributionItem(addMenuCMI, EUIMenuBar.class, EUIContextMenu.class,
            EUIMenu.class);
         
         ContextMenuItem addMenuItemCMI = new ContextMenuItem("Add Menu Item",
            ui.getNewImageDescriptor(ui.imageUIMenuItem),
            addMenuItemAction);
         DesignerProp.addCommandContributionItem(addMenuItemCMI, EUIMenuBar.class, EUIContextMenu.class,
            EUIMenu.class);
         
         // Not offered on menu bars, which matches EUIMenuBar's possibleCompChildren, which lists
         // no checked or radio items.
         DesignerProp.addCommandContributionItem(new ContextMenuItem("Add Checked Menu Item",
            ui.getNewImageDescriptor(ui.imageUICheckedMenuItem),
            addCheckedMenuItemAction),
            EUIContextMenu.class, EUIMenu.class);
         
         DesignerProp.addCommandContributionItem(new ContextMenuItem("Add Radio Menu Item",
            ui.getNewImageDescriptor(ui.imageUIRadioMenuItem),
            addRadioMenuItemAction),
            EUIContextMenu.class, EUIMenu.class);
         
         DesignerProp.addCommandContributionItem(new ContextMenuItem("Add Menu Separator",
            ui.getNewImageDescriptor(ui.imageUIMenuSeparator),
            addSeparatorAction),
            EUIContextMenu.class, EUIMenu.class);
      });
   }
   
   /**
    * Each instance owns a designer bound to itself; clone replaces it so a copy never shares the
    * original's designer.
    */
   private UIMenuContainerDesignerProp designer =
      new UIMenuContainerDesignerProp(this);

   /**
    * Stays null until addPredefinedPropsImpl or getPredefinedProps assigns it.
    */
   private ImagePreview imagePreview;
   private EMenuLayout layoutMgr;
   
   /**
    * Empty because every allowed child is a component, as listed in possibleCompChildren.
    */
   private static final Class<?>[] possibleChildren = new Class<?>[0];
   /**
    * Includes EUIMenu itself, which is what lets menus nest as submenus.
    */
   private static final Class<?>[] possibleCompChildren = new Class<?>[] {
      EUIMenu.class,
      EUIMenuItem.class,
      EUIRadioMenuItem.class,
      EUICheckedMenuItem.class,
      EUIMenuSeparator.class
   };
   /**
    * A menu may sit directly in another menu, a menu bar or a context menu.
    */
   private static final Class<?>[] possibleContainerParents = new Class<?>[] {
      EUIMenu.class,
      EUIMenuBar.class,
      EUIContextMenu.class
   };
   private static final Class<?>[] acceptedLayoutMgrs = new Class<?>[] {
      EMenuLayout.class
   };
   private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
      EUIMenu.class
   };
   /**
    * Adds OnUITextChange to the two event types a menu bar accepts.
    */
   private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
      AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUITextChange
   };

   public EUIMenu()
   {
   }
   
   public EUIMenu(Atom name)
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
      // Each predefined child is built here and its reference kept from maybeAddProp's result;
      // styles goes into the inherited styles field and comes from createStyles, so it is an
      // EditorStyles.
      this.layoutMgr = maybeAddProp(new EMenuLayout(Atom.LAYOUT_MANAGER));
      this.styles = maybeAddProp(createStyles());
      this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
   }
   
   @Override
   public void getPredefinedProps()
   {
      // The superclass runs first, then the layout and preview children are looked up again by
      // atom and type, so the fields match the loaded children.
      super.getPredefinedProps();
      this.layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMenuLayout.class);
      this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
   }

   @Override
   public EMenuLayout getLayoutMgr()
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
      // The cast relies on the components container having been built by createCompsCnr, which
      // creates an EUIComps.
      return (EUIComps)super.getCompsCnr();
   }
   
   @Override
   public UIMenuContainerDesignerProp getDesigner()
   {
      return designer;
   }
   
   @Override
   public Image getCNImage(boolean mobile)
   {
      return ApplicationUI.getInstance().imageUIMenu;
   }
   
   @Override
   public String getCNDescriptionType()
   {
      return "Menu";
   }
   
   @Override
   public IUICompCreator<EUIMenu> getCreator()
   {
      // A fresh text-prompt creator, using the "ui_menu.png" image, is returned on each call.
      return new TextPromptCreator<EUIMenu>("ui_menu.png");
   }

   @Override
   public EUIMenu clone()
   {
      // The copy gets a new designer bound to itself, so it does not keep this menu's designer.
      final EUIMenu c = (EUIMenu)super.clone();
      c.designer = new UIMenuContainerDesignerProp(c);
      return c;
   }

   @Override
   public void initializeSampleData(int operation)
   {
      // Only the text is set; operation is ignored.
      setText("New menu");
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
   public Class<?>[] getPossibleContainerParents() {
      return possibleContainerParents;
   }

   @Override
   public Class<?>[] getAcceptedLayoutMgrs()
   {
      return acceptedLayoutMgrs;
   }
   
   @Override
   public String getStylesName(EditorStyles styles)
   {
      return "Menu styles";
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
      return "Select Extends Menu";
   }
   
   @Override
   public ViewerFilter getSelectPropViewerFilter()
   {
      // Limits the extends selection dialog to the same classes as getExtendsPossibleClasses,
      // which here is only EUIMenu.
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
      // When base verification fails, the menu-specific checks are skipped and false is returned.
      if (!super.verify(verification))
         return false;
      
      this.designer.verifyComponentLayout(verification);
      
      UIComp [] components = getComponents();
      final int len = components.length;
      // Trace for children [sep, item, sep, sep]: the first gives sep.first, the item clears the
      // flag, the third sets it, and the fourth gives sep.dup and then sep.last.
      if (len != 0) {
         // Warn about consecutive separators and separators at either end of the menu.
         boolean lastWasSeparator = false;
         // Positions are compared by reference, so only the actual first and last component
         // instances count as the ends.
         final UIComp firstComp = components[0];
         final UIComp lastComp = components[len-1];
         for (UIComp comp : components) {
            if (comp instanceof EUIMenuSeparator) {
               if (lastWasSeparator) {
                  verification.add(new PropVerificationError("sep.dup",
                     PropVerificationError.Severity.WARNING,
                     "Menu separator", (GProp)comp,
                     "Only one menu separator is required", new String[] {"DeleteProperty"}));
               } else {
                  // The flag stays set for a whole run of separators, so every separator after the
                  // first in a run gives a sep.dup warning.
                  lastWasSeparator = true;
               }
               // Because this is an else-if, a menu whose only child is a separator gets sep.first
               // but not sep.last.
               if (comp == firstComp) {
                  verification.add(new PropVerificationError("sep.first",
                     PropVerificationError.Severity.WARNING,
                     "Menu separator", (GProp)comp,
                     "Menu separator should not be first in a menu", new String[] {"DeleteProperty"}));
               } else if (comp == lastComp) {
                  verification.add(new PropVerificationError("sep.last",
                     PropVerificationError.Severity.WARNING,
                     "Menu separator", (GProp)comp,
                     "Menu separator should not be last in a menu", new String[] {"DeleteProperty"}));
               }
            } else {
               lastWasSeparator = false;
            }
         }
      } else {
         // The empty-menu warning offers no quick fixes, unlike the separator warnings, which
         // offer DeleteProperty.
         verification.add(new PropVerificationError("empty", PropVerificationError.Severity.WARNING,
            "Menu", this, "Menu is empty", new String[0]));
      }
      
      // Make sure menu items in menus don't contain properties not
      // applicable for items when they are placed in menus.
      final UIComps parent =
         getParent(UIComps.class);
      // The checks need a UIComps parent whose own parent is not a context menu; a menu with no
      // UIComps parent is not checked either.
      if (parent != null && !(parent.getParent() instanceof EUIContextMenu)) {
         // The parent of the UIMenu is not a context menu. We don't
         // validate menu items embedded in context menus.
         GProp prop = getProp("lead");
         if (prop != null) {
            verification.add(new PropVerificationError("lead",
               PropVerificationError.Severity.WARNING,
               "Leading swipe", prop, "Option 'Leading swipe' is not allowed "
               + "for menu items in menus", new String[] {"DeleteProperty"}));
         }
         prop = getProp("default");
         if (prop != null) {
            verification.add(new PropVerificationError("default",
               PropVerificationError.Severity.WARNING,
               "Default choice", prop, "Default choice option should not be specified "
               + "for menus in menus", new String[] {"DeleteProperty"}));
         }
         prop = getProp("bg");
         if (prop != null) {
            verification.add(new PropVerificationError("bg",
               PropVerificationError.Severity.WARNING,
               "Background", prop, "Background color should not be specified "
               + "for menus in menus", new String[] {"DeleteProperty"}));
         }
         prop = getProp("fg");
         if (prop != null) {
            verification.add(new PropVerificationError("fg",
               PropVerificationError.Severity.WARNING,
               "Text color", prop, "Text color should not be specified "
               + "for menus in menus", new String[] {"DeleteProperty"}));
         }
      }
      
      // Warnings never fail verification; only the superclass result can make this method return
      // false.
      return true;
   }

   @Override
   public Object[] getTransferProps()
   {
      // Returns the same array EUIMenu0 uses for its default editor property list.
      return EUIMenu0.menuProps;
   }
}
