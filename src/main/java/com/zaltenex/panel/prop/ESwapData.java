/*
 * Layout data for a child of a swap layout. It reuses the panel data's align defaults and tooltip
 * list, and its group text builds the same align summary.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.SwapData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class ESwapData extends SwapData
                          implements IELayoutProp {

  /**
   * The same array object as EPanelData.alignDefaults, not a copy.
   */
  static final String[] alignDefaults = EPanelData.alignDefaults;

//----------- Constructors

  public ESwapData() {
    super();
  }

  public ESwapData(Atom name) {
    super(name);
  }

  /**
   * The component argument is not used and the prop is always named Atom.LAYOUT.
   * ESwapLayout.createDefaultLayoutProp calls this constructor.
   */
  public ESwapData(UIComp layout) {
    super(Atom.LAYOUT);
  }

  public ESwapData(Atom name, GProp<?>[] v)
                                               throws PropException {
    super(name, v);
  }

//----------- Object methods

  @Override
  public String getCNDescriptionType() {
    return "Swap data";
  }

  @Override
  public Object[] getTransferProps() {
    return alignDefaults;
  }

  @Override
  public String getGroupText(PropCnr[] propCnrs, StringBuilder buf, boolean[] formated) {
    Object alignX = PropHelper.getPropsValue(propCnrs, Atom.get("alignX"));
    Object alignY = PropHelper.getPropsValue(propCnrs, Atom.get("alignY"));

    // formated[0] is set before the align values are read. The heading reads Panel layout, as in
    // EPanelData.
    formated[0] = true;
    buf.append("<u><b>Panel layout:</b></u><br><table>");

    String formatted = "";
    if (alignX instanceof Integer) {
      String alignStr = getAlignXString(((Integer) alignX));
      if (alignStr != null) {
        formatted = alignStr;
        buf.append("<tr><td>Align horizontal</td><td>" + alignStr + "</td></tr>");
      }
    }
    if (alignY instanceof Integer) {
      String alignStr = getAlignYString(((Integer) alignY));
      if (alignStr != null) {
        // A comma is added only after a horizontal label, so the summary never starts with a
        // separator.
        if (!formatted.isEmpty()) {
          formatted += ", ";
        }
        formatted += alignStr;
        buf.append("<tr><td>Align vertical</td><td>" + alignStr + "</td></tr>");
      }
    }
    buf.append("</table>");

    return formatted;
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return EPanelData.tooltipList;
  }

}
