/*
 * Describes the tab container for the editor: the child components, layout manager, styles,
 * extends targets and event annotations it accepts, plus the checks run on it.
 * addPredefinedPropsImpl creates the layout manager and image preview, getPredefinedProps re-reads
 * them by atom, and the getters return the cached fields. Styles come in two sets, the container's
 * own and the tabs'. getStylesName and getSupportedStyles tell the two sets apart by the styles
 * prop's atom. verify adds tab-index and visibility findings only after the inherited checks pass.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.map.EUIMap;
import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UITabContainer;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Tab container component extended property.
 */
public class EUITabContainer extends UITabContainer implements IEUIContainer
{
  /**
   * Style groups for the container's own styles; getSupportedStyles returns this for any styles
   * whose atom is not TABS_STYLES_ATOM.
   */
  private static final String[] containerStyles = //
      new String[] { "*extends", "*bg", "*border", "*outline", "*padding", "*box", "*opacity", "*transform", "*align" };
  /**
   * Style groups for the tabs styles, chosen when the styles atom equals TABS_STYLES_ATOM.
   */
  private static final String[] tabsStyles = //
      new String[] { "*extends", "*font", "*bg", "*text", "-lineHeight" };

  /**
   * Designer bound to this instance; clone replaces it so a copy gets its own.
   */
  private UIContainerDesignerProp   designer         = new UIContainerDesignerProp(this);
  private ImagePreview              imagePreview;
  private ETabLayout                layoutManager;

  /**
   * Empty, so no plain children are offered; child components come from possibleCompChildren.
   */
  private static final Class<?>[] possibleChildren = new Class<?>[] {
      };
  /**
   * Component types allowed inside the tabs, nested tab containers included.
   */
  private static final Class<?>[] possibleCompChildren = new Class<?>[] {
      EUIContainer.class,
      EUISwapContainer.class,
      EUITabContainer.class,
      EUITable.class,
      EUIMap.class,
      };
  /**
   * Only the tab layout is accepted, matching the ETabLayout created in addPredefinedPropsImpl.
   */
  private static final Class<?>[] acceptedLayoutMgrs = new Class<?>[] {
      ETabLayout.class,
      };
  /**
   * Only tab containers may be extended; the same array feeds the select dialog filter.
   */
  private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
      EUITabContainer.class,
      };
  private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
      AnnotationType.OnUICreate,
      AnnotationType.OnUIDestroy,
      AnnotationType.OnUIFocus,
      AnnotationType.OnUISelection,
      };

public EUITabContainer()
{
  super();
}

/**
 * Constructor with atom.
 * @param atom This Property Atom.
 */
public EUITabContainer(Atom atom)
{
  super(atom);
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

/**
 * Builds the second styles object, under TABS_STYLES_ATOM, holding the tabs' styling.
 */
protected Styles createTabsStyles()
{
  return new EditorStyles(TABS_STYLES_ATOM);
}

@Override
public void addPredefinedPropsImpl() throws PropException
{
  // The fields take what maybeAddProp returns, so they point at the props this container keeps.
  layoutManager = maybeAddProp(new ETabLayout(Atom.LAYOUT_MANAGER));
  imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
}

@Override
public void getPredefinedProps()
{
  super.getPredefinedProps();
  // Re-reads both fields by atom and type so they match the props now held.
  layoutManager = getProp(Atom.LAYOUT_MANAGER, ETabLayout.class);
  imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
}

@Override
public ETabLayout getLayoutMgr()
{
  return layoutManager;
}

@Override
public ImagePreview getImagePreview()
{
  return imagePreview;
}

@Override
public EUIComps getCompsCnr()
{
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
  return ApplicationUI.getInstance().imageUITabContainer;
}

@Override
public String getCNDescriptionType()
{
  return "Tab container";
}

@Override
public EUITabContainer clone()
{
  EUITabContainer newProp = (EUITabContainer)super.clone();
  // Rebinds the designer to the copy; otherwise the clone's designer would act on the source.
  newProp.designer = new UIContainerDesignerProp(newProp);
  return newProp;
}

@Override
public Class<?>[] getPossibleChildren()
{
  return possibleChildren;
}

@Override
public Class<?>[] getPossibleCompChildren()
{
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
  // An atom other than TABS_STYLES_ATOM, including the container styles atom, gives the container
  // label.
  return TABS_STYLES_ATOM.equals(styles.getPropAtom()) ? "Tabs styles" : "Tab container styles";
}

@Override
public String[] getSupportedStyles(EditorStyles styles)
{
  return TABS_STYLES_ATOM.equals(styles.getPropAtom()) ? tabsStyles : containerStyles;
}

@Override
public Class<?>[] getExtendsPossibleClasses()
{
  return extendsPossibleClasses;
}

@Override
public String getSelectPropDialogTitle()
{
  return "Select Extends Tab container";
}

@Override
public ViewerFilter getSelectPropViewerFilter()
{
  return new SelectPropViewerFilter(extendsPossibleClasses);
}

@Override
public AnnotationType[] getMethodReferenceAnnotationTypes()
{
  return methodReferenceAnnotationTypes;
}

@Override
public IStatus isLinkCapable(LinkData link)
{
  return isUIComponentLinkCapable(link);
}

@Override
public Collection<ILinkOperation> getLinkOperations(LinkData link)
{
  return getUIComponentLinkOperations(link);
}

@Override
public boolean verify(PropVerification verifier)
{
  // When the inherited checks fail, the tab checks are skipped and false is returned.
  if (!super.verify(verifier))
    return false;
  designer.verifyComponentLayout(verifier);

  // Check the open tab is in range
  IntProp openTab = getProp("tab", IntProp.class);
  // With no tab prop there is no open tab to range-check.
  if (openTab != null)
  {
    // Masking keeps the low 8 bits, so tab is 0 to 255; with 3 components a stored 3 is reported
    // and 2 passes.
    int tab = (openTab.getInt() & 0xff);
    int count = getComponents().length;
    // With no components count is 0, so any stored index is reported.
    if (tab < 0 || tab >= count)
      verifier.add(new PropVerificationError("tab", PropVerificationError.Severity.ERROR, "Open tab", openTab,
          "The open tab index is out of bounds (range 0 to " + count + "): " + tab, new String[] { "DeleteProperty" }));
  }

  // At least one visible component
  boolean hasVisibleComp = false;
  // Stops at the first component whose layout has tabVisible true, a missing value counting as
  // visible; an empty container finds none and gets the error.
  for (UIComp uic : getComponents())
    if (uic.getLayout().getBool("tabVisible", true))
    {
      hasVisibleComp = true;
      break;
    }
  if (!hasVisibleComp)
    verifier.add(new PropVerificationError("visibility", PropVerificationError.Severity.ERROR, "Visible tabs", this, "The container has no visible tabs", new String[0]));

  // Findings are recorded in the verifier, so true is returned even after errors were added.
  return true;
}

@Override
public Object[] getTransferProps()
{
  // Returns EUITabContainer0's shared static list.
  return EUITabContainer0.transferProps;
}
}
