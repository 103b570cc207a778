/*
 * Layout data for a tab bar button. Its group text shows the button's title, and it has no setup
 * entries, transfer props or tooltip items.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.TabBarData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.text.HTMLUtilities;

import java.util.List;

public class ETabBarData extends TabBarData
                          implements IELayoutProp {

  static final String[] layoutDataSetup = {
                                          };

//----------- Constructors

  public ETabBarData() {
    super();
  }

  public ETabBarData(Atom name) {
    super(name);
  }

  public ETabBarData(UIComp layout) {
    // The component argument is not used and the prop is always named Atom.LAYOUT.
    // ETabBarLayout.createDefaultLayoutProp calls this constructor.
    super(Atom.LAYOUT);
  }

  public ETabBarData(Atom name, GProp<?>[] v)
                                               throws PropException {
    super(name, v);
  }

//----------- Object methods

  @Override
  public String getCNDescriptionType() {
    return "Tab bar data";
  }

  @Override
  public Object[] getTransferProps() {
    return null;
  }

  @Override
  public String getGroupText(PropCnr[] propCnrs, StringBuilder buf, boolean[] formated) {
    // The title is read from the given containers and formatted once for both outputs.
    Object title = PropHelper.getPropsValue(propCnrs, Atom.get("title"));
    String formated1 = LayoutDataFormatter.format(title);

    formated[0] = true;
    // The buffer gets an HTML-escaped copy of the title, while the return value is the formatter's
    // string unescaped.
    buf.append("<u><b>Tab bar button layout:</b></u><br><table>")
            .append("<tr><td>Title</td><td>")
            .append(HTMLUtilities.escapeTagValueString(formated1))
            .append("</td></tr></table>");

    return formated1;
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    return null;
  }

}
