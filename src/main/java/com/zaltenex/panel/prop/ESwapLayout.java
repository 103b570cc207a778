/*
 * Editor wrapper for the swap layout manager that pairs it with ESwapData. It supplies a designer,
 * an icon and a description, and offers the shared align defaults as setup. When a child's layout
 * prop has another type, it replaces it with a new ESwapData, either directly or through a complex
 * operation.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.SwapLayout;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class ESwapLayout extends SwapLayout
                            implements IELayoutMgrSimpleDND<ESwapData> {

  /**
   * Bound to this instance. clone gives the copy its own.
   */
  private UILayoutDesignerProp layoutDesigner = new UILayoutDesignerProp(this);

//----------- Constructor

  public ESwapLayout() {
    super();
  }

  public ESwapLayout(Atom name) {
    super(name);
  }

//----------- Additional accessors

  @Override
  public Class<ESwapData> getLayoutDataClass() {
    return ESwapData.class;
  }

  @Override
  public UILayoutDesignerProp getDesigner() {
    return layoutDesigner;
  }

  @Override
  public Object[] getPropertyEditorLayoutDataSetup() {
    // Unlike the menu layouts, the setup here is the align defaults array shared with EPanelData.
    return ESwapData.alignDefaults;
  }

  @Override
  public Image getCNImage(boolean mobile) {
    return ApplicationUI.getInstance().imageUISwapLayout;
  }

  @Override
  public String getCNDescriptionType() {
    return "Swap layout";
  }

//----------- Object methods

  @Override
  public ESwapLayout clone() {
    ESwapLayout clonedObject = (ESwapLayout) super.clone();

// Clone all members that are not GProps or collection of GProps of the editor class.
    clonedObject.layoutDesigner = new UILayoutDesignerProp(clonedObject);

    return clonedObject;
  }

  @Override
  public ESwapData createDefaultLayoutProp(UIComp uiComponent) {
    return new ESwapData(uiComponent);
  }

  @Override
  public void checkReplaceLayoutData(ComplexOperation operation, UIComp component) {
    LayoutProp lp = component.getLayout();

    if (!(lp instanceof ESwapData)) {
      ESwapData newlp = new ESwapData(Atom.LAYOUT);
      // Without an operation the component is changed at once. With one, the removal and the
      // addition go through the operation instead. The casts assume the current prop is both an
      // IGProp and a GProp.
      if (operation == null) {
        component.removeProp2((IGProp) lp);
        component.addProp2(newlp);
      } else {
        operation.removeProp((GProp<?>) lp);
        operation.addProp(component, newlp);
      }
    }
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
