/*
 * Edits one attribute flag, "private" or "final", of the first target container through a check
 * box and a label. createControls() picks the mode from the first edit option, builds both widgets
 * and subscribes to the container's prop events. A click writes the flag through the controller.
 * Prop events with ID 0, and focus changes, read the flag back through refresh(). Both directions
 * go through updateDisplay(), which sets the check box, the label text and colours, and the
 * defined-button state. The updating flag makes onEvent and widgetSelected ignore events raised
 * while the display or the property is being changed, which stops the two paths from feeding each
 * other.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DefinedButton;
import com.zaltenex.prop.IEditedPropertyEntry;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.MultiPropEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.swt.CheckboxLabelFix;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.widget.IZ_Button;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * extendsFinal or extendsPrivate editor
 */
public class ExtendsFlagPropEditor
    implements
        IEditedPropertyEntry<PropCnr, Object>,
        EventListener,
        Runnable,
        FocusListener,
        SelectionListener
{
  private IPropertyEditorController controller;
  private DefinedButton definedButton;
  private Composite parentComposite;
  private boolean disposed;
  private IZ_Button checkbox;
  private IZ_Label label;
  private PropCnr propCnr;
  /**
   * Volatile because onEvent can read it on a thread other than the UI thread.
   */
  private volatile boolean updating;
  private boolean privateMode;
  /**
   * Chosen once in createControls() from the mode; updateDisplay() shows the true label when the
   * flag is set and the false label otherwise.
   */
  private String trueLabel, falseLabel; // true/false label
  
  
  @Override
  public MultiPropEditor createControls(
      PropertyEditor editor, 
      PropertyEditorInfo pinfo, 
      String[] editorOptions, 
      Composite parentComposite, 
      PropCnr[] targets, 
      Atom pinfoAtom,
      DefinedButton definedButton)
  {
    this.definedButton = definedButton;
    this.controller = editor.getController();
    this.propCnr = targets[0];
    // Requires at least one edit option; any first option other than "private" selects the final
    // mode.
    privateMode = pinfo.editOptions[0].equals("private");
    this.parentComposite = parentComposite;

    if (privateMode) {
      trueLabel = "private";
      falseLabel = "(default public)";
    } else {
      trueLabel = "final";
      falseLabel = "(default non-final)";
    }

    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginLeft = 1;
    gridLayout.marginTop = 0;
    gridLayout.horizontalSpacing = 3;
    parentComposite.setLayout(gridLayout);
    
    this.checkbox = new IZ_Button(parentComposite, SWT.CHECK);
    editor.addFocusInfo(checkbox);
    this.checkbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    this.checkbox.addSelectionListener(this);
    this.checkbox.addFocusListener(this);

    this.propCnr.addPropListener(this);  
    // An inherited property cannot be changed here, so the check box is disabled but still shows
    // the value.
    if (this.propCnr.isPropExtended()) {
      this.checkbox.setEnabled(false);
    }

    this.label = new IZ_Label(parentComposite, SWT.NONE);
    this.label.setBackground(ApplicationUI.getInstance().propEditorBackground);
    this.label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    CheckboxLabelFix.fix(checkbox, label);

    // Reads the flag once so the widgets start in step with the property before any event arrives.
    refresh(false);
    
    // No nested multi-editor is created for this entry.
    return null;
  }

  @Override
  public void dispose() {
    // The guard makes repeated dispose calls remove the listener only once.
    if ( ! this.disposed) {
      disposed = true;
      propCnr.removePropListener(this);
    }
  }

  private void refresh(boolean focusChanged) {
    updating = true;
    // The mode decides which of the two flags on the container is read.
    updateDisplay(privateMode ? propCnr.isPropExtendsPrivate() : propCnr.isPropExtendsFinal(), focusChanged);
    updating = false;
  }

  private void applyCheckboxToProp() {
    updating = true;

    // The check box has already toggled by the time the selection event runs, so its state is the
    // new flag value.
    boolean flag = this.checkbox.getSelection();

    updateDisplay(flag, false);

    // update prop - but because it's final/private - use a special method controller.setPropertyAttrFlag()
    // attribute flag 8 = private, 9 = final
    this.controller.setPropertyAttrFlag((GProp)propCnr, privateMode ? 8 : 9, flag);

    updating = false;
  }

  private void updateDisplay(boolean flag, boolean focusChanged) {
    // focusChanged is true only on focus loss, and it forces the unfocused look whatever
    // isFocusControl reports.
    boolean fieldHasFocus = !focusChanged && this.checkbox.isFocusControl();
    ApplicationUI ui = ApplicationUI.getInstance();
    this.checkbox.setSelection(flag);
    // Focus alone makes the label look defined, so a cleared flag is not greyed out while the user
    // is on it.
    this.label.setForeground(flag || fieldHasFocus ? ui.propertyValueDefined
        : ui.propertyValueUndefined);
    String text = flag ? this.trueLabel : this.falseLabel;
    if (text != null)
      this.label.setText(text.replace("&", "&&")); // duplicate ampersands for Label

    // Focus wins over the flag: focused gives the focus background, a set flag gives the entry
    // background, and otherwise the editor background is used.
    Color bg = fieldHasFocus ? ui.entryFieldFocusBackground
        : (flag ? ui.entryFieldBackground : ui.propEditorBackground);
    this.checkbox.setBackground(bg);
    this.label.setBackground(bg);
    this.parentComposite.setBackground(bg);

    // mark "more..." button as defined if flag is set, otherwise undefined (even if focus)
    if (flag)
      definedButton.setDefinedOK();
    else
      definedButton.setUndefined(0);
  }
  // ======================================================================
  // FocusListener
  // ======================================================================
  @Override
  public void focusGained(FocusEvent e) {
    refresh(false);
  }

  @Override
  public void focusLost(FocusEvent e) {
    // Passes true so the focus background is dropped even while the check box still reports focus.
    refresh(true);
  }

  // ======================================================================
  // EventListener (PropListener)
  // ======================================================================
  @Override
  public void onEvent(GEvent e) {
    if (this.disposed || this.checkbox.isDisposed() || this.updating)
      return;
    if (e.getSource() == this.propCnr) {
      // Only event ID 0 from this container triggers a refresh. Events arriving off the UI thread
      // are queued with asyncExec, which runs this object's run().
      if (e.getEventID() == 0) {
        Display display = this.checkbox.getDisplay();
        if (display.getThread() == Thread.currentThread())
          refresh(false);
        else
          display.asyncExec(this);
      }
    }
  }

  @Override
  public void run() {
    // An asyncExec queued before dispose can still run afterwards, so disposal is checked again
    // here.
    if (!this.disposed)
      refresh(false);
  }
  // ======================================================================
  // Selection Listener
  // ======================================================================
  @Override
  public void widgetSelected(SelectionEvent e) {
    // Ignores selection changes made by updateDisplay() itself during a refresh.
    if (!updating)
      applyCheckboxToProp();
  }
  
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {}
}
