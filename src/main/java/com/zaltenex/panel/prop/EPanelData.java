/*
 * Layout data for a panel child that holds horizontal and vertical align values. getGroupText
 * writes them as an HTML table into the caller's buffer and also returns a short comma-separated
 * summary. verify runs the inherited checks before the two align checks. ESwapData reuses its
 * defaults and its tooltip list.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.PanelData;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

public class EPanelData extends PanelData
              implements IELayoutProp {

  /**
   * Key=value pairs returned as transfer props. ESwapData and ESwapLayout use this same array.
   */
  static final String[] alignDefaults = {"alignX=alignTopX",
                                         "alignY=alignTopY"
                                        };

  /**
   * Immutable list built once and also returned by ESwapData.
   */
  static final List<TooltipItem> tooltipList = List.of(TooltipItem.newIntIndex("Horizontal align", "alignX", PanelData.ALIGN_X, "horizontal fill"),
                                                       TooltipItem.newIntIndex("Vertical align", "alignY", PanelData.ALIGN_Y, "vertical fill"));
//----------- Constructors

  public EPanelData() {
    super();
  }

  public EPanelData(Atom name) {
    super(name);
  }

//----------- Object methods

  @Override
  public String getCNDescriptionType() {
    return "Panel data";
  }

  @Override
  public String getGroupText(PropCnr[] propCnrs, StringBuilder buf, boolean[] formated) {
    Object alignX = PropHelper.getPropsValue(propCnrs, Atom.get("alignX"));
    Object alignY = PropHelper.getPropsValue(propCnrs, Atom.get("alignY"));

    // Set before any value is checked, so the caller gets true even when both rows are skipped.
    // formated needs at least one element.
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
        // The separator is added only after a horizontal label. Labels L and T give "L, T", while
        // T alone gives "T".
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
  public Object[] getTransferProps() {
    return alignDefaults;
  }

  @Override
  public boolean verify(PropVerification validation) {
    if (!super.verify(validation)) {
      return false;
    }

    // The cast expects the parent to be a UIComp. Any other parent throws ClassCastException.
    UIComp component = (UIComp) getParent();

    // The align checks get the validation object but do not affect the result, which is true
    // whenever the inherited checks pass.
    verifyAlignX(component, validation);
    verifyAlignY(component, validation);

    return true;
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return tooltipList;
  }

}
