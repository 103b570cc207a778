/*
 * Wizard page for a new VirtualSpace table column: the user picks a parent table in a filtered
 * tree, enters a column name, and chooses the value type and null handling. A ValidatorManager
 * checks the tree selection and the name. Its parent callback records parentTable and rebinds the
 * name validator to that table's header, and onValidate marks the page complete only when a table
 * is chosen and every validator passes. A link opens a nested table wizard and selects the table
 * it creates. The owning wizard calls create on finish to add the column header through a
 * ComplexOperation.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class NewVSColumnWizardPage extends WizardPage implements IValidationMessage
{
  static final String pageName = NewVSColumnWizardPage.class.getName();
  private final INewVSComponentWizardInfo wizardInfo;
  private ValidatorManager validatorManager;
  /**
   * Set only by the parent validator callback; while null the page stays incomplete and create
   * returns null.
   */
  private EditorVSTable parentTable;

  private Text columnNameText;
  private Combo valueTypeCombo;
  private Button allowNullButton;
  private ControlValidator nameValidator;

  private CommonViewerEx parentViewer;

  public NewVSColumnWizardPage( INewVSComponentWizardInfo wizardInfo )
  {
    super( pageName );
    this.wizardInfo = wizardInfo;
    String message = "Select VirtualSpace Table parent for column and enter column name.";

    // The same message goes to the validator manager and is shown as the page description.
    validatorManager = new ValidatorManager(this, message);
    setTitle("New VirtualSpace Table Column");
    setDescription(message);

    setImageDescriptor(ImageRegistry.getInstance().get("large/new_vs_table_column.png"));
  }

  @Override
  public void createControl(Composite parent)
  {
    GridLayout layout = new GridLayout(2, false);
    layout.horizontalSpacing = layout.verticalSpacing = ApplicationUI.getInstance().s10();

    Composite control = new Composite(parent, 0);
    control.setLayout(layout);
    setControl(control);

    Link link = new Link( control, 0 );
    link.setLayoutData( new GridData( SWT.LEFT, GridData.CENTER, false, false, 2, 1 ));
    link.setText("Select table for column, or <a href=\"new\">click here to create a new table</a>:");
    // Clicking the link runs openNewTableWizard.
    link.addListener( SWT.Selection, event -> openNewTableWizard() );

    parentViewer = new CommonViewerEx( control, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION );
    // The filter lets VirtualSpace, table and column-header nodes appear; the validator below
    // accepts only a table.
    parentViewer.setFilters(new ViewerFilter[] { new SelectPropViewerFilter(new Class[] { EditorVirtualSpace.class, EditorVSTable.class,
        EditorVSColumnHeader.class }) });
    ViewerToolTipSupport.enableFor(parentViewer);

    Tree tree = parentViewer.getTree();
    GridData gridData = new GridData( GridData.FILL, GridData.FILL, true, true, 2, 1 );
    tree.setLayoutData( gridData );
    SWTHelper.addTreeColumnResizer( tree );

    ControlValidator parentValidator = validatorManager.newValidator(tree, "Table parent", true);
    // Runs on each validation: no selection gives a required message, a non-table gives an error,
    // and a table becomes parentTable.
    parentValidator.setValidatorCallback((validator, field) -> {
        DesignerProp first = Activator.getFirstSelectedProperty(parentViewer.getSelection());
        if ( first == null )
        {
          validator.setRequiredMessage("Table parent must be selected");
          return false;
        }

        PropCnr value = first.getPropCnr();
        if (value instanceof EditorVSTable)
        {
          validator.setErrorMessage(null);

          // Only a change of table rebinds the name validator to the new table's header and queues
          // a full revalidation, so the name is checked again against that table; picking the same
          // table again does nothing more.
          if (value != parentTable)
          {
            parentTable = (EditorVSTable)value;
            nameValidator.setAtomNameValidator(parentTable.getHeader(), null, false);
            validateLater();
          }
          return true;
        }
        else
        {
          validator.setErrorMessage("Selection must be a table");
          return false;
        }
      });

    TreeColumn tc = new TreeColumn( tree, SWT.LEFT );
    tc.setText("Parent table");
    tree.setHeaderVisible( true );

    final EditorVirtualSpace vs = wizardInfo.getVirtualSpace();
    // The VirtualSpace designer is the only root and the tree is fully expanded, so every table
    // shows at once.
    parentViewer.setInput(new Object[] { vs.getDesigner() });
    parentViewer.expandAll();

    Label label = new Label(control, 0);
    label.setLayoutData( new GridData( SWT.LEFT, GridData.CENTER, false, false ));
    label.setText("&Column name:");

    columnNameText = new Text(control, SWT.BORDER | SWT.SINGLE);
    columnNameText.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ));

    // Required name validator; its atom-name rules are attached only once a parent table is known.
    nameValidator = validatorManager.newValidator(columnNameText, "Column name", true);

    final boolean chooseTypeAllowed = wizardInfo.isChooseTypeAllowed();
    label = new Label(control, 0);
    label.setLayoutData( new GridData( SWT.LEFT, GridData.CENTER, false, false ));
    label.setText( "&Value type:" );
    label.setEnabled( chooseTypeAllowed );
    valueTypeCombo = new Combo( control, SWT.DROP_DOWN | SWT.READ_ONLY );
    valueTypeCombo.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ));
    // Items are added in Value.Type.values() order, so combo index i is enum constant i, which
    // create relies on; the wizard's current type is preselected.
    for (Value.Type vt : Value.Type.values())
    {
      valueTypeCombo.add( vt.name() );
      if (vt == wizardInfo.getValueType())
        valueTypeCombo.select( valueTypeCombo.getItemCount() - 1);
    }

    // When nothing matched, for example with a null value type, the first constant is selected.
    if (valueTypeCombo.getSelectionIndex() < 0)
      valueTypeCombo.select( 0 );

    // When disabled the combo still holds the preselected type, and create reads it.
    valueTypeCombo.setEnabled( chooseTypeAllowed );

    // A null isNullAllowed means the user decides, so the checkbox is enabled and checked; TRUE or
    // FALSE disables it in that fixed state. The || short-circuits, so the Boolean is unboxed only
    // when it isn't null.
    final boolean nullToBeSet = wizardInfo.isNullAllowed() == null;
    final boolean nullAllowed = nullToBeSet || wizardInfo.isNullAllowed();
    
    label = new Label(control, 0);
    label.setLayoutData( new GridData( SWT.LEFT, GridData.CENTER, false, false ));
    label.setText( "&Null value:" );
    label.setEnabled( nullToBeSet );
    allowNullButton = new Button( control, SWT.CHECK );
    allowNullButton.setLayoutData( new GridData( SWT.LEFT, GridData.CENTER, false, false ));
    allowNullButton.setText("&Allow null");
    allowNullButton.setEnabled( nullToBeSet );
    allowNullButton.setSelection( nullAllowed );
    // Each toggle is written straight back to wizardInfo.
    allowNullButton.addListener( SWT.Selection, event -> wizardInfo.setNullAllowed(allowNullButton.getSelection()));

    // The page starts incomplete; only onValidate can complete it.
    setPageComplete(false);
  }

  private void validateLater()
  {
    // Runs the whole validation later on the UI thread instead of inside the current callback, and
    // skips it if the shell was disposed in the meantime.
    Display.getDefault().asyncExec(() -> { if (!getShell().isDisposed()) validatorManager.validate(); });
  }

  @Override
  public void setVisible( boolean visible )
  {
    super.setVisible( visible );
    // columnNameText is null until createControl has run.
    if (visible && columnNameText != null)
      columnNameText.setFocus();
  }

  @Override
  public void onValidate( boolean isValid )
  {
    // Both conditions are needed: validators passing without a recorded table still leaves the
    // page incomplete.
    setPageComplete( parentTable != null && isValid );
  }

  private void openNewTableWizard()
  {
    // The nested wizard reuses this wizard's VirtualSpace, table owner and undo/redo.
    final NewVSComponentWizard<EditorVSTable> wizard = NewVSComponentWizard.newVSTableWizard( wizardInfo.getVirtualSpace(),
        wizardInfo.getTableOwner(), wizardInfo.getUndoRedo() );

    WizardDialog wd = new WizardDialog( getShell(), wizard );
    // On OK the tree is reloaded to include the new table, which is then selected and revealed; on
    // cancel only the focus returns to the name field.
    if ( wd.open() == Window.OK )
    {
      final EditorVSTable component = wizard.getComponent();

      parentViewer.refresh();
      parentViewer.expandAll();
      parentViewer.setSelection( new StructuredSelection(component.getDesigner()), true );
    }

    columnNameText.setFocus();
  }

  @SuppressWarnings( "synthetic-access" )
  public EditorVSColumnHeader create(ComplexOperation op)
  {
    // With no parent table this returns null, and the owning wizard's finish then fails.
    if (parentTable == null)
      return null;

    String atomName = columnNameText.getText();
    // The name is turned into an Atom exactly as typed; checking it is left to nameValidator.
    EditorVSColumnHeader result = new EditorVSColumnHeader( Atom.get( atomName ) );
    result.setNullAllowed( allowNullButton.getSelection() );
    // The combo index maps straight back to the enum constant, matching the fill order in
    // createControl.
    result.setValueType( Value.Type.values()[valueTypeCombo.getSelectionIndex()] );
    // The header is queued in op as a child of the table's header; it isn't executed here.
    op.addProp( parentTable.getHeader(), result );

    return result;
  }

  /**
   * Adds a header with only a name under the given parent through op; no value type or null
   * setting is applied.
   */
  public static EditorVSColumnHeader doCreate(final Atom name, final PropCnr parent,
      final INewVSComponentWizardInfo wizardInfo, final ComplexOperation op)
  {
    final EditorVSColumnHeader result = new EditorVSColumnHeader( name );

    op.addProp( parent, result );

    return result;
  }
}
