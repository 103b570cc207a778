/*
 * Editor wrapper for the menu bar layout manager. It names EMenuBarData as the child layout data
 * and supplies a designer, an icon and a description. When a child's layout prop has another type,
 * it replaces that prop with a new EMenuBarData. clone gives each copy its own designer.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.MenuBarLayout;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

public class EMenuBarLayout extends MenuBarLayout
                            implements IELayoutMgr<EMenuBarData>,
                                       IReplaceLayoutData {

  /**
   * Built with this instance. clone replaces it so that a copy does not keep the original's
   * designer.
   */
  private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

//----------- Constructor

  public EMenuBarLayout() {
    super();
  }

  public EMenuBarLayout(Atom name) {
    super(name);
  }

//----------- Additional accessors

  @Override
  public Class<EMenuBarData> getLayoutDataClass() {
    return EMenuBarData.class;
  }

  @Override
  public UILayoutDesignerProp getDesigner() {
    return layoutDesigner;
  }

  @Override
  public Object[] getPropertyEditorLayoutDataSetup() {
    return EMenuBarData.layoutDataSetup;
  }

  @Override
  public Image getCNImage(boolean mobile) {
    return ApplicationUI.getInstance().imageUIMenuBar;
  }

  @Override
  public String getCNDescriptionType() {
    return "Menu bar layout";
  }

  @Override
  public void checkReplaceLayoutData(ComplexOperation operation, UIComp component) {
    // A null layout prop also fails the instanceof test, so a component without one takes the
    // replace path.
    LayoutProp lp = component.getLayout();

    if (!(lp instanceof EMenuBarData)) {
      EMenuBarData newlp = new EMenuBarData(Atom.LAYOUT);
      // The operation argument is not consulted here. The old prop is removed and the new one,
      // also named Atom.LAYOUT, is added directly on the component.
      component.removeProp2((IGProp) lp);
      component.addProp2(newlp);
    }
  }

//----------- Object methods

  @Override
  public EMenuBarLayout clone() {
    EMenuBarLayout clonedObject = (EMenuBarLayout) super.clone();

// Clone all members that are not GProps or collection of GProps of the editor class.
    clonedObject.layoutDesigner = new UILayoutDesignerProp(clonedObject);

    return clonedObject;
  }

  @Override
  public EMenuBarData createDefaultLayoutProp(UIComp uiComponent) {
    return new EMenuBarData(uiComponent);
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

}
