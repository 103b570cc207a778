package com.zaltenex.prop;

import com.zaltenex.navigator.INavigatorPresentation;
import com.zaltenex.navigator.IViewerComparator;
import com.galvedor.Utilities;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Simple navigator presentation for tree items.
 */
public class TreeItemNavigatorPresentation implements INavigatorPresentation, Cloneable {

  private String text;
  private Image image;
  private String additionalText;
  private Object parent;
  private ArrayList<Object> children;

  /**
   * Any kind of attachment for hidden reference.
   */
  public Object attachment;

  /**
   * Creates a tree item presentation from a text.
   *
   * @param text the tree item text
   */
  public TreeItemNavigatorPresentation(String text) {
    this.text = text;
  }

  /**
   * Creates a tree item presentation representing a text and image.
   *
   * @param text the tree item text
   * @param image the tree item image
   */
  public TreeItemNavigatorPresentation(String text,Image image) {
    this.text = text;
    this.image = image;
  }

  /**
   * Creates a tree item presentation from text, image and a parent.
   *
   * @param text the tree item text
   * @param image the tree item image
   * @param parent the tree item parent
   */
  public TreeItemNavigatorPresentation(String text, Image image, Object parent) {
    this.text = text;
    this.image = image;
    this.parent = parent;
  }

  /**
   * Creates a tree item presentation from text and a parent.
   *
   * @param text the tree item text
   * @param parent the tree item parent
   */
  public TreeItemNavigatorPresentation(String text, Object parent) {
    this.text = text;
    this.parent = parent;
  }

  @Override
  public TreeItemNavigatorPresentation clone() {
    try {
      // Shallow copy: the clone shares the children list, parent and image with the original.
      return (TreeItemNavigatorPresentation)super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot occur, since this class implements Cloneable.
      throw new InternalError("Shouldn't be", e);
    }
  }

  /**
   * Sets the parent.
   *
   * @param parent the parent
   */
  public void setParent(Object parent) {
    this.parent = parent;
  }

  /**
   * Adds an child to the presentation.
   *
   * @param child the new child entry
   */
  public void addChild(Object child) {
    if(children == null)
      children = new ArrayList<Object>();
    children.add(child);
  }

  /**
   * Removes a child from the presentation.
   *
   * @param child the child to remove
   * @return true; the removed child was found in presentation, false it was not
   */
  public boolean removeChild(Object child) {
    boolean childFound = false;
    ArrayList<Object> presentationChildren = this.children;
    if(presentationChildren != null) {
      childFound = presentationChildren.remove(child);
      // The list is dropped when emptied, so a null list always means no children.
      if(presentationChildren.isEmpty())
        this.children = null;
    }
    return childFound;
  }

  /**
   * Checks whether a entry is a child in this presentation
   *
   * @param child the child to check
   * @return true; the entry is an child of this presentation
   */
  public boolean contains(Object child) {
    return (children != null)?
        children.contains(child):false;
  }

  /**
   * Removes all children from the presentation.
   */
  public void removeAllChildren() {
    this.children = null;
  }

  /**
   * Gets the text for this presentation.
   *
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * Sets an additional text for this presentation.
   *
   * @param additionalText the additional text or null
   */
  public void setAdditionalText(String additionalText) {
    this.additionalText = additionalText;
  }

  @Override
  public Object getCNParent(int n) {
    return parent;
  }

  @Override
  public int getCNCategory() {
    return 0;
  }

  @Override
  public IViewerComparator getCNComparator() {
    return DEFAULT_COMPARATOR;
  }

  @Override
  public boolean hasCNChildren(int n) {
    return (children != null && !children.isEmpty());
  }

  @Override
  public Object[] getCNChildren(int n) {
    return (children != null)?
        children.toArray():
        INavigatorPresentation.EMPTY_ARRAY;
  }

  @Override
  public Image getCNImage(int viewFlags) {
    return image;
  }

  @Override
  public Image getCNImage(int viewFlags, int imageFlags) {
    return null;
  }

  @Override
  public String getCNText(int viewFlags) {
    return text;
  }

  @Override
  public String getCNText(int viewFlags,int textFlags) {
    return null;
  }

  @Override
  public StyledString getCNStyledText(int viewFlags) {
    StyledString st = new StyledString(text);
    if (additionalText != null) {
      st.append(additionalText, StyledString.DECORATIONS_STYLER);
    }
    return st;
  }

  @Override
  public String getCNDescription(int n) {
    String desc = getCNText(n);
    if(this.parent instanceof INavigatorPresentation ) {
      INavigatorPresentation im = (INavigatorPresentation) this.parent;
      // The description chains up through presentation parents, e.g. "leaf - branch - root".
      return (desc!=null)?(desc+" - "+im.getCNDescription(n)):im.getCNDescription(n);
    }
    return desc;
  }

  /**
   * Sorts the presentation children, recursively if enabled (presentation tree).
   *
   * @param recursive true; should recursively sort all levels
   * @param collator null; default collator is used; otherwise the collator to use
   */
  public void sortChildren(boolean recursive,Collator collator) {
    if(this.children == null)
      return;
    final Collator coll = collator!=null?collator:Utilities.COLLATOR;
    Collections.sort(children, (Object o1, Object o2) -> {
        if(o1 instanceof INavigatorPresentation && o2 instanceof INavigatorPresentation)
          return coll.compare(((INavigatorPresentation)o1).getCNText(0),((INavigatorPresentation)o2).getCNText(0));
        // Children that are not presentations compare equal and keep their relative order, since
        // the sort is stable.
        return 0;
    });
    if(recursive) {
      for(Object item : children) {
        if(item instanceof TreeItemNavigatorPresentation)
          ((TreeItemNavigatorPresentation)item).sortChildren(true,collator);
      }
    }
  }

}
