/*
 * Editor-side tab bar component that adds a designer, a style list, link hooks and verification to
 * the MUITabBar model. During predefined-prop setup it creates or fetches a tab bar layout
 * manager, an editor styles container and an image preview, and keeps each one in a field.
 * getPredefinedProps fills those fields again from props already held under the same atoms. The
 * static tables at the end allow only button children, only ETabBarLayout as layout manager and
 * only this class as an extends target. Transfer props come from EMUITabBar0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUITabBar;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUITabBar extends MUITabBar
                        implements IEUIContainer {

  /**
   * Returned by getSupportedStyles whichever EditorStyles instance asks. The entries are kept
   * exactly as written, leading asterisk included.
   */
  private static final String[] supportedStyles =
      {
          "*extends",
          "*font",
          "*text",
          "*border",
          "*outline",
          "*margin",
          "*padding",
          "*box",
          "*opacity",
          "*transform",
          "*align",
          "*image"
      };

  /**
   * Built with this instance as its argument. clone builds a new one for the copy.
   */
  private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
  private ImagePreview imagePreview;
  private ETabBarLayout layoutMgr;
//----------- Constructors

  public EMUITabBar() {
    super();
  }

  public EMUITabBar(Atom name) {
    super(name);
  }

//----------- Factory method

  @Override
  public EUIComps createCompsCnr() {
    return new EUIComps(Atom.COMPONENTS);
  }

  @Override
  public Styles createStyles() {
    return new EditorStyles(Atom.STYLES);
  }

//----------- Predefined properties

  @Override
  public void addPredefinedPropsImpl() throws PropException {
    // Each maybeAddProp result is kept in a field so the accessors can return it without a lookup.
    // styles is the inherited field.
    layoutMgr = maybeAddProp(new ETabBarLayout(Atom.LAYOUT_MANAGER));

    styles = maybeAddProp(createStyles());

    imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));

  }

  @Override
  public void getPredefinedProps() {
    super.getPredefinedProps();

    // Fetches the cached fields by atom and type after the inherited lookup. styles is not fetched
    // here.
    layoutMgr = getProp(Atom.LAYOUT_MANAGER, ETabBarLayout.class);

    imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
  }

//----------- Default accessors

  @Override
  public ETabBarLayout getLayoutMgr() {
    return layoutMgr;
  }

  @Override
  public ImagePreview getImagePreview() {
    return imagePreview;
  }

  @Override
  public EUIComps getCompsCnr() {
    // The cast holds only while the container came from createCompsCnr, which builds an EUIComps.
    // Any other container type throws ClassCastException here.
    return (EUIComps) super.getCompsCnr();
  }

  @Override
  public UIContainerDesignerProp getDesigner() {
    return designer;
  }

//----------- Additional accessors

  @Override
  public Image getCNImage(boolean mobile) {
    // The mobile flag is ignored, so both variants get the same image.
    return ApplicationUI.getInstance().imageMUITabBar;
  }

  @Override
  public String getCNDescriptionType() {
    return "Tab bar";
  }

  @Override
  public EMUITabBar clone() {
    // The designer is replaced after super.clone because the field's value was built with the
    // original as its argument.
    EMUITabBar e = (EMUITabBar) super.clone();

// Clone all members that are not GProps or collection of GProps of the editor class.
    e.designer = new UIContainerDesignerProp(e);

    return e;
  }

//----------- Default accessors (alphabetical order)

  @Override
  public Class<?>[] getPossibleCompChildren() {
    return possibleCompChildren;
  }

  @Override
  public Class<?>[] getAcceptedLayoutMgrs() {
    return acceptedLayoutMgrs;
  }

//----------- Additional accessors

  @Override
  public String getStylesName(EditorStyles styles) {
    return "Tab bar styles";
  }

  @Override
  public String[] getSupportedStyles(EditorStyles styles) {
    return supportedStyles;
  }

  @Override
  public Class<?>[] getExtendsPossibleClasses() {
    return extendsPossibleClasses;
  }

  @Override
  public String getSelectPropDialogTitle() {
    return "Select Extends Tab bar";
  }

  @Override
  public ViewerFilter getSelectPropViewerFilter() {
    // A new filter is built on each call from the same array that getExtendsPossibleClasses
    // returns, so the dialog and that accessor agree on the classes.
    return new SelectPropViewerFilter(extendsPossibleClasses);
  }

  @Override
  public AnnotationType[] getMethodReferenceAnnotationTypes() {
    return methodReferenceAnnotationTypes;
  }

//----------- Link logic

  @Override
  public IStatus isLinkCapable(LinkData linkData) {
    return isUIComponentLinkCapable(linkData);
  }

  @Override
  public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
    return getUIComponentLinkOperations(linkData);
  }

  @Override
  public boolean verify(PropVerification verification) {
    // Inherited checks run first. If they fail, the designer's layout check is skipped.
    if (!super.verify(verification)) {
      return false;
    }

    return designer.verifyComponentLayout(verification);
  }

  @Override
  public Object[] getTransferProps() {
    // Returns the same array that EMUITabBar0 passes to its shared edit properties.
    return EMUITabBar0.transferProps;
  }

//------------ Static fields, classes and methods

  private static final Class<?>[] possibleCompChildren = {
                                                          EUIButton.class
                                                         };

  /**
   * The only accepted manager, and the same type addPredefinedPropsImpl creates.
   */
  private static final Class<?>[] acceptedLayoutMgrs = {
                                                        ETabBarLayout.class
                                                   };

  private static final Class<?>[] extendsPossibleClasses = {
                                                            EMUITabBar.class
                                                           };

  /**
   * The three kinds match the $OnUI entries in EMUITabBar0.transferProps.
   */
  private static final AnnotationType[] methodReferenceAnnotationTypes = {
                                                                          AnnotationType.OnUICreate,
                                                                          AnnotationType.OnUIDestroy,
                                                                          AnnotationType.OnUIFocus
                                                                         };

}
