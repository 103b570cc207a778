/*
 * A composite around a read-only single-line styled text; a click on either one moves focus to the
 * edit control set by setEdit. Its layout fixes the preferred height at the property row height
 * and stretches the text over the client area. highlightRange and clearStyle manage one bold
 * range.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_StyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * A property label that gives the focus to its edit control when clicked
 */
public class PropLabel extends Composite {
  private final IZ_StyledText text;
  private final MouseAdapter clickListener = new MouseAdapter() {
    @Override
    public void mouseDown(MouseEvent e) {
      focusEdit();
    }
  };

  private int styleStart;
  private int styleLength;
  private Composite editControl;

  public PropLabel(Composite parent, String label) {
    super(parent, SWT.NONE);
    text = new IZ_StyledText(this, SWT.SINGLE|SWT.READ_ONLY);
    text.setEnabled(false);
    text.setBackground(ApplicationUI.getInstance().propEditorBackground);
    text.setText(label);
    text.addMouseListener(clickListener);
    setLayout(new Layout() {
      // Read lazily on the first computeSize; 0 means not yet read.
      private int cachedHeight;
      @Override
      protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
        if (cachedHeight==0) {
          cachedHeight = ApplicationUI.getInstance().cyProperty();
        }
        // Ignores both hints: width is the text's preferred width at the cached height.
        return new Point(text.computeSize(-1,cachedHeight).x,cachedHeight);
      }
      @Override
      protected void layout(Composite composite, boolean changed) {
        Rectangle r = getClientArea();
        text.setBounds(0,0,r.width,r.height);
      }
    });
    addMouseListener(clickListener);
  }
  public String getText() {
    return text.getText();
  }
  public void setEdit(Composite edit) {
    editControl = edit;
  }

  @Override
  public void setBackground(Color c) {
    text.setBackground(c);
    super.setBackground(c);
  }
  @Override
  public void setForeground(Color c) {
    // Only the text gets the colour; the composite keeps its own foreground.
    text.setForeground(c);
  }
  void clearStyle() {
    if (text != null) {
      styleLength=styleStart=0;
      text.setStyleRange(null);
    }
  }
  void highlightRange(int start,int len) {
    if (text != null) {
      // Skips the work when the range is unchanged; clearing first keeps a single bold range.
      if (start != styleStart || len != styleLength) {
        styleStart = start;
        styleLength = len;
        text.setStyleRange(null);
        text.setStyleRange(new StyleRange(start,len,null,null,SWT.BOLD));
      }
    }
  }
  @Override
  public boolean setFocus() {
    // Returns false when no edit control has been set.
    return focusEdit();
  }
  boolean focusEdit() {
    return editControl != null ? editControl.setFocus() : false;
  }
}
