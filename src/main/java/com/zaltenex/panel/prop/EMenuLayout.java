/*
 * Editor wrapper for the menu layout manager that pairs it with EMenuData as child layout data and
 * provides a designer, an icon and a description. Unlike the menu bar, swap and tab bar layouts
 * here, it has no step that replaces layout data.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.MenuLayout;
import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

public class EMenuLayout extends MenuLayout
                            implements IELayoutMgr<EMenuData> {

  /**
   * Bound to this instance. clone builds a new one bound to the copy.
   */
  private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

//----------- Constructor

  public EMenuLayout() {
    super();
  }

  public EMenuLayout(Atom name) {
    super(name);
  }

//----------- Additional accessors

  @Override
  public Class<EMenuData> getLayoutDataClass() {
    return EMenuData.class;
  }

  @Override
  public UILayoutDesignerProp getDesigner() {
    return layoutDesigner;
  }

  @Override
  public Object[] getPropertyEditorLayoutDataSetup() {
    return EMenuData.layoutDataSetup;
  }

  @Override
  public Image getCNImage(boolean mobile) {
    return ApplicationUI.getInstance().imageUIMenu;
  }

  @Override
  public String getCNDescriptionType() {
    return "Menu layout";
  }

//----------- Object methods

  @Override
  public EMenuLayout clone() {
    EMenuLayout clonedObject = (EMenuLayout) super.clone();

// Clone all members that are not GProps or collection of GProps of the editor class.
    clonedObject.layoutDesigner = new UILayoutDesignerProp(clonedObject);

    return clonedObject;
  }

  @Override
  public EMenuData createDefaultLayoutProp(UIComp uiComponent) {
    // Default data for a new child, named Atom.LAYOUT whatever component is passed.
    return new EMenuData(uiComponent);
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

}
