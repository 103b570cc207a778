/*
 * Layout data for a child of a menu bar layout. It has no setup entries, no transfer props, no
 * tooltip items and no group summary.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.MenuBarData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EMenuBarData extends MenuBarData
                          implements IELayoutProp {

  /**
   * Empty, so EMenuBarLayout hands the property editor no layout data setup.
   */
  static final String[] layoutDataSetup = {
                                          };

//----------- Constructors

  public EMenuBarData() {
    super();
  }

  public EMenuBarData(Atom name) {
    super(name);
  }

  /**
   * The component argument is not used and the prop is always named Atom.LAYOUT.
   * EMenuBarLayout.createDefaultLayoutProp calls this constructor.
   */
  public EMenuBarData(UIComp layout) {
    super(Atom.LAYOUT);
  }

  public EMenuBarData(Atom name, GProp<?>[] v)
                                               throws PropException {
    super(name, v);
  }

//----------- Object methods

  @Override
  public String getCNDescriptionType() {
    return "Menu bar data";
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

  @Override
  public String getGroupText(PropCnr[] propCnrs, StringBuilder buf, boolean[] formated) {
    // Returns an empty summary and leaves buf and formated as they were passed in.
    return "";
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return null;
  }

}
