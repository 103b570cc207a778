/*
 * Layout data for a child of a menu layout. It carries no setup entries, transfer props, tooltip
 * items or group summary.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.MenuData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EMenuData extends MenuData
                          implements IELayoutProp {

  /**
   * Empty. EMenuLayout.getPropertyEditorLayoutDataSetup returns it.
   */
  static final String[] layoutDataSetup = {
                                          };

//----------- Constructors

  public EMenuData() {
    super();
  }

  public EMenuData(Atom name) {
    super(name);
  }

  /**
   * Ignores the component argument and always names the prop Atom.LAYOUT.
   * EMenuLayout.createDefaultLayoutProp calls it.
   */
  public EMenuData(UIComp layout) {
    super(Atom.LAYOUT);
  }

  public EMenuData(Atom name, GProp<?>[] v)
                                               throws PropException {
    super(name, v);
  }

//----------- Object methods

  @Override
  public String getCNDescriptionType() {
    return "Menu data";
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

  @Override
  public String getGroupText(PropCnr[] propCnrs, StringBuilder buf, boolean[] formated) {
    // Empty summary, with buf and formated left untouched.
    return "";
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return null;
  }

}
