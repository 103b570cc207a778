/*
 * Edits the "extends" reference name of the first target container through a text field and an
 * optional browse button. Every text change, focus gain or focus loss runs validateInput(). It
 * checks the name's format against the container's possible classes, stores the name or clears it,
 * and records any failure as a prop error under "extendsFW". refreshFromProp() does the reverse on
 * creation and on prop events with ID 0: it shows a stored error's input and message if there is
 * one, otherwise the stored name. The updating flag stops the widget changes and prop changes each
 * method causes from re-entering the other. Browsing needs a container that also implements
 * IExtendsSelection.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.prop.DefinedButton;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IEditedPropertyEntry;
import com.zaltenex.prop.MultiPropEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.swt.IExpandFilter;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.PropException;
import com.galvedor.swt.widget.IZ_Button;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ExtendsNamePropEditor
    implements 
        IEditedPropertyEntry<PropCnr, Object>,
        EventListener,
        Runnable,
        FocusListener, 
        ModifyListener
{
  private DefinedButton definedButton;
  private IZ_Text textField;
  private PropCnr propCnr;
  private boolean updating;
  private IZ_Button browseButton;
  private ApplicationUI appUI;
  private boolean disposed;
  /**
   * Stays null unless a "module=" option is given; it is handed to the select dialog to limit
   * which elements it expands.
   */
  private IExpandFilter expandFilter = null;
  private PropertyEditor editor;
  /**
   * Set only when the container supports selection; openSelectDialog() is reachable only in that
   * case.
   */
  private IExtendsSelection selection;

  @Override
  public MultiPropEditor createControls(
      PropertyEditor editor, 
      PropertyEditorInfo pinfo, 
      String[] editorOptions, 
      Composite parentComposite, 
      final PropCnr[] targets, 
      Atom pinfoAtom,
      DefinedButton definedButton)
  {
    this.editor = editor;
    this.definedButton = definedButton;
    this.propCnr = targets[0];
    this.appUI = ApplicationUI.getInstance();

    // editOptions
    if (editorOptions != null) {
      for (String option : editorOptions) {
        // only allow expansion into same module
        if (option.startsWith("module=")) {
          // note: must use effectively final local variable
          final String moduleName = option.substring(7);
          // Only the last "module=" option takes effect; elements without a module folder are
          // always expanded.
          expandFilter = new IExpandFilter() {
            /**
             * Allow expansion for all elements in the same module as the given
             * module name.
             */
            @Override
            public boolean shouldExpand(DesignerProp prop) {
              // Elements with no module folder, or whose folder name equals the option's text, are
              // expanded; others in another module are not.
              ModuleFolderPropCnr folder = prop.getFolderProp();
              if (folder != null && !folder.getPropName().equals(moduleName))
                return false;
              return true;
            }
          };
        }
      }
    }

    // in all cases: [ |...][______]
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 0;
    parentComposite.setLayout(gridLayout);

    // browse button
    int cyButton = appUI.cyProperty();
    // The button sits in its own composite sized by width and height hints, so it stays a square
    // of cyProperty() pixels.
    Composite composite = new Composite(parentComposite, SWT.NONE);
    GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false);
    data.widthHint = cyButton;
    data.heightHint = cyButton;
    composite.setLayoutData(data);
    this.browseButton = new IZ_Button(composite, SWT.PUSH);
    this.browseButton.setImage(appUI.imageMore);
    this.browseButton.setBounds(0, 0, cyButton, cyButton);
    this.browseButton.setToolTipText("Select extends reference");
    this.browseButton.addFocusListener(this);

    // text field
    if (this.propCnr.isPropExtended()) {
      this.browseButton.setEnabled(false);
      this.textField = new IZ_Text(parentComposite, SWT.READ_ONLY | SWT.SINGLE);
    }
    else
      this.textField = new IZ_Text(parentComposite, SWT.SINGLE);

    // in-memory/cnr can support selection - open a dialog for it
    if (propCnr instanceof IExtendsSelection) {
      selection = (IExtendsSelection)propCnr;
      this.browseButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent evt) {
          openSelectDialog();
        }
      });
      this.textField.addListener(SWT.MouseDoubleClick, event -> {
        // prevent text selection (double click etc)
        event.doit = false;
        // The dialog does not open for an inherited reference, even though the listener is
        // installed.
        if ( ! propCnr.isPropExtended())
          openSelectDialog();
      });
    }
    else
      this.browseButton.setEnabled(false);
    
    editor.addFocusInfo(this.textField);
    this.textField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    // Runs before the modify and prop listeners are added, so filling the field here triggers no
    // validation.
    refreshFromProp();
    
    this.textField.addModifyListener(this);
    this.textField.addFocusListener(this);
    this.propCnr.addPropListener(this);
    
    return null;
  }
  
  private void openSelectDialog() {
    String newExtends = new SelectPropDialog(
        browseButton.getShell(), 
        selection.getSelectPropDialogTitle(),
        ApplicationUI.getInstance().imageExtends,
        editor.getController().getModuleModel(), 
        null,
        selection.getSelectPropViewerFilter(), 
        propCnr.getExtendsPossibleClasses(), 
        textField.getText(), 
        -1, 
        expandFilter
        ).open();
    // A null result leaves the text untouched. Setting new text fires modifyText, which validates
    // and stores the chosen name.
    if (newExtends != null)
      textField.setText(newExtends);
    // Moving focus back to the field also fires focusGained, which validates once more.
    textField.setFocus();
  }
  
  @Override
  public void dispose() {
    if ( ! disposed) {
      disposed = true;
      this.propCnr.removePropListener(this);
    }
  }

  @Override
  public void run() {
    refreshFromProp();
  }
  
  private void refreshFromProp() {
    this.updating = true;
    
    Color bg;
    // A stored error takes precedence over the stored name. When it carries the rejected input,
    // that text is shown so the user sees what failed.
    IPropErrorItem err = this.propCnr.getPropError("extendsFW");
    if (err != null) {
      if (err instanceof PropErrorItemValue)
        this.textField.setText(((PropErrorItemValue)err).getInput());
      this.textField.setToolTipText(err.getMessage());
      this.textField.setForeground(this.appUI.errorForeground);
      bg = this.appUI.errorBackground;
      // The error's own severity decides how the button is marked.
      definedButton.setDefined(err.getSeverity());
    }
    else {
      String name = this.propCnr.getExtendsName();
      if (name == null)
        name = "";
      this.textField.setText(name);
      updateTooltip();
      this.textField.setForeground(this.appUI.entryFieldForeground);
      // An empty name with no focus looks undefined; a focused empty field keeps the entry look so
      // it reads as editable.
      if (name.isEmpty() && !this.textField.isFocusControl()) {
        bg = this.appUI.propEditorBackground;
        definedButton.setUndefined(0);
      }
      else {
        bg = this.appUI.entryFieldBackground;
        definedButton.setDefinedOK();
      }
    }
    this.textField.setBackground(bg);
    this.browseButton.setBackground(bg);
    
    this.updating = false;
  }
  
  private void updateTooltip() {
    textField.setToolTipText("Enter extends reference name");
  }
  
  // ======================================================================
  // FocusListener
  // ======================================================================
  @Override
  public void focusGained(FocusEvent e) {
    if ( ! this.updating)
      validateInput(false);
    // Runs even while updating, so the field's selection is set on every focus gain.
    this.textField.setSelection(this.textField.getText().length(), 0);
  }

  @Override
  public void focusLost(FocusEvent e) {
    if ( ! this.updating)
      validateInput(true);
  }
  
  @Override
  public void modifyText(ModifyEvent e)
  {
    if ( ! this.updating)
      validateInput(false);
  }

  /**
   * removeFocusWhenEmpty is true only on focus loss, and it lets an empty field fall back to the
   * undefined look.
   */
  private void validateInput(boolean removeFocusWhenEmpty) {
    this.updating = true;
    
    String name = this.textField.getText();
    String errMsg = null;
    if (name.isEmpty()) {
      try {
        // An empty field clears the reference, and the setter may refuse that with a PropException
        // whose message becomes the error.
        this.propCnr.setExtendsName(null);
      } catch (PropException ex) {
        errMsg = ex.getMessage();
      }
    }
    else {
      // check (against list of possible classes as well)
      errMsg = PropHelper.validateReferenceNameFormat(name, true, true, this.propCnr.getExtendsPossibleClasses());
      if (errMsg == null) {
        try {
          this.propCnr.setExtendsName(name);
          // The framework is initialised only after the name is accepted, and a failure there is
          // reported in the same way as a failed set.
          this.propCnr.initializeExtendsFramework(null);
        } catch (PropException ex) {
          errMsg = ex.getMessage();
        }
      }
      else {
        try {
          // A malformed name is not stored: the reference is cleared, and any exception from
          // clearing is ignored because the format error is already being reported.
          this.propCnr.setExtendsName(null);
        } catch (PropException ex) {
        }
      }
    }

    Color bg;
    if (errMsg != null) {
      // severity 2: error
      this.propCnr.addPropError(new PropErrorItem("extendsFW", errMsg, 2));
      this.textField.setToolTipText(errMsg);
      bg = this.appUI.errorBackground;
      this.textField.setForeground(this.appUI.errorForeground);
      definedButton.setDefinedError();
    }
    else {
      this.propCnr.removePropError("extendsFW");
      updateTooltip();
      this.textField.setForeground(this.appUI.entryFieldForeground);
      if (removeFocusWhenEmpty && name.isEmpty()) {
        bg = this.appUI.propEditorBackground;
        definedButton.setUndefined(0);
      }
      else {
        // Keeps the focus background only while the field or the browse button has focus. For
        // example, typing "abc" while focused gives the focus colour, and leaving the field gives
        // the entry colour.
        bg = removeFocusWhenEmpty || (!this.textField.isFocusControl() && !this.browseButton.isFocusControl()) ? this.appUI.entryFieldBackground : this.appUI.entryFieldFocusBackground;
        definedButton.setDefinedOK();
      }
    }
    this.textField.setBackground(bg);
    this.browseButton.setBackground(bg);
    
    this.updating = false;
  }

  
  // ======================================================================
  // EventListener
  // ======================================================================
  @Override
  public void onEvent(GEvent e) {
    // Skips events raised by this editor's own setExtendsName or prop-error calls while updating
    // is set.
    if (this.disposed || this.textField.isDisposed() || this.updating)
      return;
    if (e.getSource() == this.propCnr) {
      if (e.getEventID() == 0) {
        Display display = this.textField.getDisplay();
        // A refresh off the UI thread uses syncExec, which blocks the calling thread until run()
        // has refreshed the field.
        if (display.getThread() == Thread.currentThread())
          refreshFromProp();
        else
          display.syncExec(this);
      }
    }
  }


  
}
