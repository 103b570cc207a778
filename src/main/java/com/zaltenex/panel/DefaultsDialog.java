/*
 * A modal SWT dialog for editing the default property set of one component or container type and
 * saving it into the workspace properties. The constructor renames the given PropCnr to the type
 * name and attaches it to a private EditorServerProps. open() builds the shell, runs the event
 * loop until the shell is disposed, and then releases the undo/redo toolbar items. Edits run
 * through a StandaloneEditorController, whose undo context drives the toolbar buttons. OK stores a
 * clone in the workspace and flushes it. Defaults swaps in a fresh instance through an undoable
 * operation. Cancel only disposes the shell.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.handler.IzOperationHistoryActionHandler;
import com.zaltenex.handler.IzRedoActionHandler;
import com.zaltenex.handler.IzUndoActionHandler;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.server.config.EditorServerProps;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

class DefaultsDialog extends Dialog
{
  /**
   * Private container that holds the edited defaults; resetDefaults adds the replacement instance
   * here as well.
   */
  private final EditorServerProps serverProps = new EditorServerProps();

  private final ModuleModel module;
  private final PropCnr defaultsContainer;
  private final Image icon;
  private final String typeName;
  /**
   * Atom of the defaults as passed in. OK uses it to remove the previous workspace entry and to
   * name the stored copy.
   */
  private final Atom propAtom;
  private StandaloneEditorController editorController;

  private PropertyEditor propertyEditor;
  /**
   * Not final because resetDefaults replaces it with a newly constructed instance.
   */
  private PropCnr defaults;
  private Shell dialogShell;
  private ActionContributionItem undoItem;
  private ActionContributionItem redoItem;

  DefaultsDialog(Shell parentShell, ModuleModel moduleModel, PropCnr defaults, Image icon, String typeName)
  {
    super(parentShell, SWT.NONE);

    setText("Default properties for " + typeName);

    this.module = moduleModel;
    this.defaults = defaults;
    // This must be read before the renameProp2 below. Otherwise the original key is lost and OK
    // would store the defaults under the type name.
    this.propAtom = defaults.getPropAtom();
    this.icon = icon;
    this.typeName = typeName;
    // Workspace container registered for IEUICompBase; OK replaces the entry keyed by propAtom
    // here.
    this.defaultsContainer = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);

    // Rename defaults after the type name
    defaults.renameProp2(Atom.get(typeName));

    // Now add defaults to temporary server properties
    serverProps.addProp2(defaults);
  }

  /**
   * Blocks the caller until any button or a window close disposes the shell, then disposes the
   * toolbar items and their action handlers.
   */
  void open()
  {
    // Create main shell
    buildShell();

    // Open dialog
    dialogShell.open();
    dialogShell.layout();

    final Display display = getParent().getDisplay();

    // Show the dialog block until close...
    while (!dialogShell.isDisposed())
    {
      // readAndDispatch returns false when no event is queued, so the thread sleeps instead of
      // spinning.
      if (!display.readAndDispatch())
      {
        display.sleep();
      }
    }

    // redoItem is assigned right after undoItem in buildShell, so checking one covers both. The
    // handlers need their own dispose besides the items'.
    if (undoItem != null)
    {
      undoItem.dispose();
      redoItem.dispose();
      ((IzOperationHistoryActionHandler) undoItem.getAction()).dispose();
      ((IzOperationHistoryActionHandler) redoItem.getAction()).dispose();
    }
  }

  /**
   * Layout: a one-column shell holding a two-column content panel, then a separator line and a
   * right-aligned row of three buttons. The content panel puts the label and the undo/redo toolbar
   * side by side, with the property editor spanning both columns below.
   */
  private void buildShell()
  {
    // Get the application instance
    ApplicationUI application = ApplicationUI.getInstance();

    // PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
    dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
    dialogShell.setText(getText());
    dialogShell.setImage(icon);

    GridLayout gl = new GridLayout(1, true);
    gl.verticalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 0;
    dialogShell.setLayout(gl);

    // Create content panel
    gl = new GridLayout(2, false);
    gl.verticalSpacing = 0;
    gl.marginWidth = 10;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 0;
    gl.marginTop = 5;
    gl.marginBottom = 10;

    Composite panel = new Composite(dialogShell, SWT.NONE);
    panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    panel.setLayout(gl);

    Label tableLabel = new Label(panel, SWT.NONE);
    // For example, typeName "Button" with a defaults object that is not a UIContainer gives
    // "Define default properties for all new Button components:".
    tableLabel.setText("Define default properties for all new " + typeName + ((defaults instanceof UIContainer) ? " containers:" : " components:"));
    tableLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // Created before the toolbar because the undo and redo handlers are bound to this controller's
    // undo context.
    this.editorController = new StandaloneEditorController(this.dialogShell, this.module);
    IUndoContext undoContext = (IUndoContext) this.editorController.getUndoContext();

    // Create toolbar
    IzUndoActionHandler undoActionHandler = new IzUndoActionHandler(this.dialogShell, undoContext);
    IzRedoActionHandler redoActionHandler = new IzRedoActionHandler(this.dialogShell, undoContext);

    ToolBar toolbar = new ToolBar(panel, SWT.FLAT);
    toolbar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

    PropEditorPart.addToolbarSeparator(toolbar);
    undoItem = new ActionContributionItem(undoActionHandler);
    // An index of -1 appends the item at the end of the toolbar.
    undoItem.fill(toolbar, -1);
    PropEditorPart.addToolbarSeparator(toolbar);
    redoItem = new ActionContributionItem(redoActionHandler);
    redoItem.fill(toolbar, -1);
    PropEditorPart.addToolbarSeparator(toolbar);

    // Create property editor
    GridData gData;
    // Spans both columns, so the editor sits below the label and toolbar and takes all spare
    // space.
    gData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    gData.verticalIndent = 5;

    // panel now refers to a bordered child whose FillLayout makes the editor fill it.
    panel = new Composite(panel, SWT.BORDER);
    panel.setLayoutData(gData);
    panel.setLayout(new FillLayout());

    try
    {
      // A failure here is printed and rethrown as InternalError, which leaves open() before the
      // shell is shown.
      propertyEditor = new PropertyEditor(this.editorController, panel, Activator.setupPanel, true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new InternalError("Cannot create properties", e);
    }

    // Init the new property viewer
    propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { this.defaults });
    propertyEditor.setFocus();

    // Create shell bottom panel with 'OK', 'Defaults' and 'Cancel' buttons
    new LineWidget(dialogShell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    panel = new Composite(dialogShell, SWT.NONE);
    panel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

    gl = new GridLayout(3, true);
    gl.marginTop = 10;
    gl.marginBottom = 10;
    gl.marginHeight = 0;
    gl.verticalSpacing = 0;
    gl.marginRight = 5;
    panel.setLayout(gl);

    // Create OK button ----------------------------------------------------
    Button button = new Button(panel, SWT.PUSH);
    // Pressing Enter in the dialog triggers OK.
    dialogShell.setDefaultButton(button);

    GridData bData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    bData.widthHint = application.cx(80);
    button.setLayoutData(bData);
    button.setText("OK");

    // A clone is stored, named back to propAtom, so the edited instance keeps its type-name atom
    // inside serverProps. Removing before adding replaces any earlier entry, and flush persists
    // it. If cloning fails, the error is logged and the dialog stays open.
    button.addListener(SWT.Selection, (evt) -> {
      try
      {
        PropCnr copy = this.defaults.clone();
        copy.renameProp2(propAtom);
        this.defaultsContainer.removeProp2(propAtom);
        this.defaultsContainer.addProp2(copy);
        WorkspaceProperties.flush();

        // Disposing the shell ends the event loop in open().
        dialogShell.dispose();
      }
      catch (CloneNotSupportedException e1)
      {
        ILog.SEVERE(this.getClass(), "Failed property clone", e1);
      }
    });

    // Create 'default' button ---------------------------------------------------------------------
    button = new Button(panel, SWT.PUSH);
    button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    button.setText("Defaults");
    button.addListener(SWT.Selection, (evt) -> resetDefaults());

    // Create CANCEL button ------------------------------------------------------------------------
    button = new Button(panel, SWT.PUSH);
    button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    button.setText("Cancel");
    // Cancel writes nothing to defaultsContainer.
    button.addListener(SWT.Selection, (evt) -> dialogShell.dispose());

    // Set dialog default size
    Point defaultSize = dialogShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    // Width is 550. The height argument is the preferred height capped at application.cx(800),
    // passed negated.
    application.center(dialogShell, 550, -Math.min(defaultSize.y, application.cx(800)));
  }

  /**
   * Builds a new object of the same runtime class through its no-argument constructor, under the
   * current atom, and seeds sample data when the class supports it. The old and new objects are
   * swapped in a single ComplexOperation on the controller's undo history. Any Throwable,
   * including a missing or inaccessible constructor, is logged and leaves the current defaults in
   * place.
   */
  private void resetDefaults()
  {
    try
    {
      PropCnr newDefaults = (PropCnr)defaults.getClass().getDeclaredConstructor().newInstance();
      // At this point the atom is the type name set in the constructor, so the replacement keeps
      // that name.
      newDefaults.renameProp2(defaults.getPropAtom());

      if (newDefaults instanceof IInitializeSampleData)
      {
        ((IInitializeSampleData)newDefaults).initializeSampleData(0);
      }

      ComplexOperation co = new ComplexOperation("Set defaults", null, this.editorController.getUndoRedo());
      // Removal first, then the new object is added under serverProps, so the swap is one undo
      // step.
      co.removeProp(defaults);
      co.addProp(this.serverProps, newDefaults);

      PropHelper.executeOperation(dialogShell, co);

      // Init the new property viewer
      propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] { defaults = newDefaults });
    }
    catch (Throwable e)
    {
      ILog.SEVERE(this.getClass(), "Failed setting defaults", e);
    }
  }
}
