/*
 * A composite that shows a property name with an expand/collapse icon above an indented column of
 * item labels, each paired with a DefinedButton. It is built in stages. The constructor adds the
 * name label, and completeCreate wires the multi editor and the group button and builds an items
 * area sized for every item. createMultiEditItem then runs once per item, and completeConstruction
 * picks the first expanded state and installs the click toggle. refreshState gathers the buttons'
 * error levels and defined flags, which then drive both the icon (updateImage) and the name colour
 * (updateColor).
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Label;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MultiPropLabel extends Composite {
  private final PropertyEditor editor;
  private MultiPropEditor multiEditor;
  private DefinedButton definedButton;
  private PropLabel nameLabel;
  private IZ_CLabel expandLabel;
  private Composite itemsArea;
  private Composite itemsContainer;
  private boolean expanded;
  private boolean hovered;
  /**
   * Counts items added through createMultiEditItem; its incremented value also sets each button's
   * vertical offset.
   */
  private int itemCount;
  /**
   * Height of one property row, read once from ApplicationUI; every row height, offset and indent
   * below is derived from it.
   */
  private final int rowHeight;

  private final ArrayList<DefinedButton> buttons = new ArrayList<DefinedButton>();

  /**
   * Label of the most recently added item, so the caller can attach that item's edit control to
   * it.
   */
  private PropLabel lastLabel;

  /**
   * Recomputed by refreshState: true if any item button is defined.
   */
  private boolean anyDefined;
  /**
   * Highest item error level from refreshState; 2 means error and 1 means warning, as updateImage
   * notes.
   */
  private int maxErrorLevel;

  MultiPropLabel(PropertyEditor editor, Composite parent, String label) {
    super(parent, SWT.NONE);
    this.editor = editor;
    rowHeight = ApplicationUI.getInstance().cyProperty();
    // Two columns with no spacing or margins keep the name label and the expand icon flush on one
    // row.
    GridLayout layout = new GridLayout(2,false);
    layout.horizontalSpacing=0;
    layout.verticalSpacing=0;
    layout.marginWidth=0;
    layout.marginHeight=0;
    setLayout(layout);
    nameLabel = new PropLabel(this, label);
    GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
    gd.heightHint=rowHeight;
    nameLabel.setLayoutData(gd);
  }

  /**
   * Must run before createMultiEditItem and completeConstruction, because it creates expandLabel,
   * itemsContainer and itemsArea, which those methods and the setBackground override use.
   */
  public void completeCreate(MultiPropEditor multiEditor, DefinedButton multiDefButton) {
    this.multiEditor = multiEditor;
    definedButton = multiDefButton;
    // Registers this label with the group button so the button can reach back to it.
    multiDefButton.setMultiPropLabel(this);
    expandLabel = new IZ_CLabel(this, SWT.NONE);
    GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    gd.heightHint=rowHeight;
    expandLabel.setLayoutData(gd);
    // Hover tracking only switches between the hover and normal icon variants.
    expandLabel.addMouseTrackListener(new MouseTrackListener() {
      public void mouseHover(MouseEvent e) {
      }

      public void mouseEnter(MouseEvent e) {
        hovered=true;
        updateImage();
      }

      public void mouseExit(MouseEvent e) {
        hovered=false;
        updateImage();
      }
    });
    
    // This local shadows the field; it comes from the editor's items, so the height is known
    // before any item is added.
    int itemCount = multiEditor.getItems().length; 
    itemsContainer = new Composite(this, SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.TOP, true,false,2,1);
    // Each row takes rowHeight plus a 1 px gap: 3 items with rowHeight 20 reserve 63 px. The
    // container spans both columns.
    gd.heightHint=itemCount * (rowHeight+1);
    itemsContainer.setLayoutData(gd);
    GridLayout layout = new GridLayout(2,false);
    // Indents the item column by half a row height.
    layout.marginLeft=rowHeight/2;
    layout.marginHeight=0;
    layout.marginWidth=0;
    itemsContainer.setLayout(layout);
    ApplicationUI ui = ApplicationUI.getInstance();

    // An empty label in the editor background fills the first grid column, to the left of
    // itemsArea.
    IZ_Label leftBorder = new IZ_Label(itemsContainer,SWT.NONE);
    leftBorder.setBackground(ui.propEditorBackground);
    leftBorder.setLayoutData(new GridData(SWT.LEFT,SWT.TOP, false, false));
    
    itemsArea = new Composite(itemsContainer,SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.TOP, true,false);
    gd.heightHint=itemCount * (rowHeight+1);
    itemsArea.setLayoutData(gd);
    
    
    // A 1 px vertical spacing and 1 px top and left margins let the paleLine background of
    // itemsArea show between rows as separator lines.
    layout = new GridLayout(1,false);
    layout.verticalSpacing=1;
    layout.horizontalSpacing=0;
    layout.marginTop=1;
    layout.marginLeft=1;
    layout.marginHeight=0;
    layout.marginWidth=0;
    itemsArea.setLayout(layout);
    itemsArea.setBackground(ui.paleLine);
    setBackground(ui.propEditorBackground);
  }

  /**
   * Adds an item label to itemsArea and a DefinedButton placed at explicit bounds. itemCount is
   * incremented before use, so the first button sits at y = rowHeight+1, below the name row; with
   * rowHeight 20 the third lands at y = 63.
   */
  public DefinedButton createMultiEditItem(String name) {
    lastLabel = new PropLabel(itemsArea, " "+name);
    GridData gd = new GridData(SWT.FILL, SWT.TOP, true,false,1,1);
    gd.heightHint=rowHeight;
    lastLabel.setLayoutData(gd);
    DefinedButton definedButton = new DefinedButton(this,editor,this.definedButton,false);
    buttons.add(definedButton);
    definedButton.setBounds(0,(++itemCount * (rowHeight+1)),rowHeight+2,rowHeight);
    return definedButton;
  }
  
  public PropLabel getLastLabel() {
    return lastLabel;
  }

  public void completeConstruction() {
    // Starts from the editor's stored state, but forces it open, and sets the editor open too, if
    // any item has an error level above 0.
    boolean expanded = multiEditor.isExpanded();
    if (!expanded) {
      for (DefinedButton but : buttons) {
        if (but.getErrorLevel()>0) {
          expanded = true;
          multiEditor.setExpanded(true, false);
          break;
        }
      }    
    }
    // false skips the property redraw during construction.
    updateExpanded(expanded, false);

    expandLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        // A release outside the client area does not toggle. The toggle goes through the multi
        // editor rather than calling updateExpanded directly.
        Rectangle r = getClientArea();
        if (r.contains(e.x, e.y)) {
          boolean expand=!multiEditor.isExpanded();
          multiEditor.setExpanded(expand,true);
        }
      }
    });
    // Called last so the icon and colour reflect the item buttons' levels.
    refreshState();
  }

  PropLabel getNameLabel() {
    return nameLabel;
  }

  /**
   * With no buttons the level stays 0 and anyDefined stays false; buttons at levels 0, 1 and 2
   * give 2, which selects the error icon.
   */
  void refreshState() {
    maxErrorLevel=0;
    anyDefined=false;
    for(DefinedButton butt : buttons) {
      maxErrorLevel=Math.max(maxErrorLevel, butt.getErrorLevel());
      if (butt.isDefined()) anyDefined=true;
    }
    updateImage();
    updateColor();
  }
  /**
   * Records the state, updates the tooltip and icon, optionally asks the editor to redraw, and
   * then tells the group button.
   */
  public void updateExpanded(boolean expanded, boolean setSfHeight) {
    this.expanded=expanded;
    expandLabel.setToolTipText(expanded ? "Hide individual property values" : "Show individual property values");
    updateImage();
    if (setSfHeight) {
      editor.redrawProperties();
    }
    definedButton.onExpand(expanded);
  }
  /**
   * Chooses among twelve images by error level (2, 1, other) × expanded × hovered; any level other
   * than 1 or 2 uses the plain images.
   */
  private void updateImage() {
    ApplicationUI ui = ApplicationUI.getInstance();
    
    // error level 2 is an error, 1 a warning
    expandLabel.setImage(
        maxErrorLevel == 2 ?
          expanded ?
             (hovered?ui.imageExpandedErrorHover:ui.imageExpandedError)
            : (hovered?ui.imageCollapsedErrorHover:ui.imageCollapsedError)
        : maxErrorLevel == 1 ?
            expanded ?
               (hovered?ui.imageExpandedWarningHover:ui.imageExpandedWarning) 
              : (hovered?ui.imageCollapsedWarningHover:ui.imageCollapsedWarning)
        : expanded?
        (hovered?ui.imageExpandedHover:ui.imageExpanded):(hovered?ui.imageCollapsedHover:ui.imageCollapsed));
  }
  
  boolean isAnyDefined() {
    return anyDefined;
  }
  /**
   * Also includes the multi editor's own error level.
   */
  int getCombinedErrorLevel() {
    return Math.max(maxErrorLevel, multiEditor.getErrorLevel());
  }
  
  private void updateColor() {
    // The name colour uses the highest level among the group button, the items and the multi
    // editor; the label counts as defined if any item or the group button is.
    final int multiErrorLevel = Math.max(definedButton.getErrorLevel(), getCombinedErrorLevel());
    setColor(nameLabel, anyDefined || definedButton.isDefined(), multiErrorLevel, definedButton.isExtended());
  }
  /**
   * Extended wins over everything and picks overridden or inherited by defined, so an extended
   * control at level 2 shows no error colour. Otherwise error, then warning, then defined or
   * undefined.
   */
  public static void setColor(Control control, boolean defined, int errorLevel, boolean extended) {
    final ApplicationUI ui = ApplicationUI.getInstance();
    control.setForeground(extended
        ? defined ? ui.propertyValueOverridden : ui.propertyValueInherited
        : errorLevel == 2 ? ui.propertyValueError
            : errorLevel == 1 ? ui.propertyValueWarning
                : defined ? ui.propertyValueDefined : ui.propertyValueUndefined);
  }
  /**
   * Passes the colour to the child widgets, then reapplies the foreground.
   */
  @Override
  public void setBackground(Color c) {
    super.setBackground(c);
    expandLabel.setBackground(c);
    nameLabel.setBackground(c);
    itemsContainer.setBackground(c);
    updateColor();
  }

  boolean isExpanded() {
    return expanded;
  }
}
