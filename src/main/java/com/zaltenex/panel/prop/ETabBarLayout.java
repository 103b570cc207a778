/*
 * Editor wrapper for the tab bar layout manager that EMUITabBar creates and accepts. It pairs
 * children with ETabBarData and supplies a designer, an icon and a description. When a child's
 * layout prop has another type, it replaces it with a new ETabBarData, either directly or through
 * a complex operation.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.TabBarLayout;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class ETabBarLayout extends TabBarLayout
                            implements IELayoutMgrSimpleDND<ETabBarData> {

  /**
   * Bound to this instance. clone gives the copy a new one.
   */
  private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

//----------- Constructor

  public ETabBarLayout() {
    super();
  }

  public ETabBarLayout(Atom name) {
    super(name);
  }

//----------- Additional accessors

  @Override
  public Class<ETabBarData> getLayoutDataClass() {
    return ETabBarData.class;
  }

  @Override
  public UILayoutDesignerProp getDesigner() {
    return layoutDesigner;
  }

  @Override
  public Object[] getPropertyEditorLayoutDataSetup() {
    return ETabBarData.layoutDataSetup;
  }

  @Override
  public Image getCNImage(boolean mobile) {
    // Uses the same menu bar image as EMenuBarLayout.
    return ApplicationUI.getInstance().imageUIMenuBar;
  }

  @Override
  public String getCNDescriptionType() {
    return "Tab bar layout";
  }

  @Override
  public void checkReplaceLayoutData(ComplexOperation operation, UIComp component) {
    LayoutProp lp = component.getLayout();

    // A null layout prop also fails instanceof, so it takes the replace path.
    if (!(lp instanceof ETabBarData)) {
      ETabBarData newlp = new ETabBarData(Atom.LAYOUT);
      // With no operation the component is changed directly. Otherwise the removal and the
      // addition go through the operation. The casts assume the old prop is both an IGProp and a
      // GProp.
      if (operation == null) {
        component.removeProp2((IGProp) lp);
        component.addProp2(newlp);
      } else {
        operation.removeProp((GProp<?>) lp);
        operation.addProp(component, newlp);
      }

    }
  }

//----------- Object methods

  @Override
  public ETabBarLayout clone() {
    ETabBarLayout clonedObject = (ETabBarLayout) super.clone();

// Clone all members that are not GProps or collection of GProps of the editor class.
    clonedObject.layoutDesigner = new UILayoutDesignerProp(clonedObject);

    return clonedObject;
  }

  @Override
  public ETabBarData createDefaultLayoutProp(UIComp uiComponent) {
    return new ETabBarData(uiComponent);
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return null;
  }

}
