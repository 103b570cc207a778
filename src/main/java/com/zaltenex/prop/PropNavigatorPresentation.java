/*
 * Presents one GProp as a leaf node in the navigator: it has no children, a fixed category of
 * 1000, no comparator, and the wrapped base presentation as its parent. Plain text comes from the
 * property's designer when the property implements IPropDesigner, otherwise from its property
 * name. Styled text adds the reference property name as a qualifier and optional extra text as a
 * decoration. The image comes from ApplicationUI, with a generic property image as fallback.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.INavigatorPresentation;
import com.zaltenex.navigator.IViewerComparator;
import com.galvedor.prop.GProp;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class PropNavigatorPresentation implements INavigatorPresentation
  {
    private final GProp<?> prop;
    private final INavigatorPresentation basePresentation;
    private String additionalText;

    public PropNavigatorPresentation(GProp<?> prop,
                                     INavigatorPresentation basePresentation)
      {
        this.prop = prop;
        this.basePresentation = basePresentation;
      }

    /**
     * Shown only in the styled text, after the qualifier; null appends nothing. Plain text and the
     * description are unaffected.
     */
    public void setAdditionalText(String additionalText)
      {
        this.additionalText = additionalText;
      }

    /**
     * The level is ignored; the parent is always the base presentation.
     */
    public Object getCNParent(int level)
      {
        return basePresentation;
      }

    public int getCNCategory()
      {
        return 1000;
      }

    public IViewerComparator getCNComparator()
      {
        return null;
      }

    public boolean hasCNChildren(int level)
      {
        return false;
      }

    public Object[] getCNChildren(int level)
      {
        return EMPTY_ARRAY;
      }

    public Image getCNImage(int level)
      {
        ApplicationUI applicationUI = ApplicationUI.getInstance();
        Image image = applicationUI.getImage(prop);
        return image != null ? image : applicationUI.imageCNProperty;
      }

    public Image getCNImage(int seq, int level)
      {
        return getCNImage(level);
      }

    public String getCNText(int level)
      {
        return prop instanceof IPropDesigner ? ((IPropDesigner)prop).getDesigner().getCNText(level) : prop.getPropName();
      }

    public String getCNText(int seq, int level)
      {
        return getCNText(level);
      }

    /**
     * In the designer case, the qualifier is appended to whatever StyledString the designer
     * returns. For a property named "width" with reference name "Box", the plain case yields
     * "width - Box".
     */
    public StyledString getCNStyledText(int level)
      {
        final StyledString styledString;
        if (prop instanceof IPropDesigner)
          styledString = ((IPropDesigner)prop).getDesigner().getCNStyledText(level);
        else
          {
            styledString = new StyledString();
            String text = getCNText(level);
            if (text != null)
              {
                styledString.append(text);
              }
          }
        // The separator is added even when the text was null, giving " - Box" in that case.
        styledString.append(" - " + prop.getReferencePropName(), StyledString.QUALIFIER_STYLER);
        if (additionalText != null)
          {
            styledString.append(additionalText, StyledString.DECORATIONS_STYLER);
          }
        return styledString;
      }

    /**
     * Produces "text - base description"; with null text, only the base presentation's description
     * is used.
     */
    public String getCNDescription(int level)
      {
        String text = getCNText(level);
        return text != null ? (text + " - " + basePresentation.getCNDescription(level)) : basePresentation.getCNDescription(level);
      }
  }
