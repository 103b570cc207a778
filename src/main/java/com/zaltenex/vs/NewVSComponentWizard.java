/*
 * Single-page wizard that creates one VirtualSpace component: a field, a table, a table column or
 * an action, picked by a type code the static factories fix. It is also the
 * INewVSComponentWizardInfo its page reads settings from and writes back to. On finish it gathers
 * the page's changes into one ComplexOperation, executes it, and keeps the created component for
 * getComponent.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Value;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class NewVSComponentWizard<TYPE extends VSComponent> extends Wizard implements INewVSComponentWizardInfo
{
  private final EditorVirtualSpace virtualSpace;
  private final IPropUndoRedo undoRedo;

  private final boolean chooseTypeAllowed;
  private final boolean createDefaultValue;
  private Value.Type valueType;
  /**
   * null leaves the null choice to the user on the column page; setNullAllowed replaces it with a
   * definite value.
   */
  private Boolean nullAllowed;
  private final VSReferenceOwnerData<VSTable, VSTableReference> tableOwner;

  /**
   * Set by performFinish; null before finish or when the page created nothing.
   */
  private TYPE component;

  private NewVSFieldWizardPage fieldPage;
  private NewVSTableWizardPage tablePage;
  private NewVSColumnWizardPage columnPage;

  private Image icon;
  private NewVSActionPage actionPage;

  private String title;

  private String requestedName;

  public static NewVSComponentWizard<EditorVSAction> newVSActionWizard( final EditorVirtualSpace virtualSpace,
      IPropUndoRedo undoRedo )
  {
    // Code 3 builds the action page, with no value type, null setting, default value or table
    // owner.
    return new NewVSComponentWizard<>( 3, "Create VS Action", virtualSpace, null, false, null, false, null, undoRedo );
  }
  
  public static NewVSComponentWizard<EditorVSTable> newVSTableWizard( final EditorVirtualSpace virtualSpace,
      VSReferenceOwnerData<VSTable, VSTableReference> tableOwner, IPropUndoRedo undoRedo )
  {
    // Code 1 builds the table page; the title says connect only when a table owner is given.
    return new NewVSComponentWizard<>( 1, tableOwner != null ? "Create and connect VS Table" : "Create VS Table", 
        virtualSpace, null, false, null, false, tableOwner, undoRedo );
  }
  
  public static NewVSComponentWizard<EditorVSField> newVSFieldWizard( final EditorVirtualSpace virtualSpace,
      Value.Type valueType, final boolean chooseTypeAllowed, final Boolean nullAllowed,
      final boolean createDefaultValue, IPropUndoRedo undoRedo )
  {
    // Code 0 builds the field page.
    return new NewVSComponentWizard<>( 0, "Create VS Field", virtualSpace, 
        valueType, chooseTypeAllowed, nullAllowed, createDefaultValue, null, undoRedo );
  }
  
  public static NewVSComponentWizard<EditorVSColumnHeader> newVSTableColumnWizard( final EditorVirtualSpace virtualSpace,
      Value.Type valueType, final boolean chooseTypeAllowed, final Boolean nullAllowed, 
      final boolean createDefaultValue, VSReferenceOwnerData<VSTable, VSTableReference> tableOwner, IPropUndoRedo undoRedo )
  {
    // Code 2 builds the column page, the only factory given both value settings and a table owner.
    return new NewVSComponentWizard<>( 2, "Create VS Table column", virtualSpace,
        valueType, chooseTypeAllowed, nullAllowed, createDefaultValue, tableOwner, undoRedo );
  }

  public NewVSComponentWizard( int type, String title, final EditorVirtualSpace virtualSpace,
      Value.Type valueType, final boolean chooseTypeAllowed, final Boolean nullAllowed,
      final boolean createDefaultValue, VSReferenceOwnerData<VSTable, VSTableReference> tableOwner, IPropUndoRedo undoRedo )
  {
    this.title = title;
    this.virtualSpace = virtualSpace;
    this.valueType = valueType;
    this.chooseTypeAllowed = chooseTypeAllowed;
    this.nullAllowed = nullAllowed;
    this.createDefaultValue = createDefaultValue;
    this.tableOwner = tableOwner;
    this.undoRedo = undoRedo;

    setWindowTitle(title);
    setNeedsProgressMonitor(false);

    final ApplicationUI ui = ApplicationUI.getInstance();

    // Each code sets exactly one page field; a code outside 0 to 3 adds no page and leaves icon
    // null.
    switch (type)
    {
      case 0:
        fieldPage = new NewVSFieldWizardPage(this);
        addPage(fieldPage);
        icon = ui.imageVSField;
        break;
      case 1:
        tablePage = new NewVSTableWizardPage(this);
        addPage(tablePage);
        icon = ui.imageVSTable;
        break;
      case 2:
        columnPage = new NewVSColumnWizardPage(this);
        addPage(columnPage);
        icon = ui.imageVSColumn;
        break;
      case 3:
        actionPage = new NewVSActionPage(this);
        addPage(actionPage);
        icon = ui.imageVSAction;
        break;
    }
    // The icon goes through getNewImage only when a known code picked one.
    if (icon != null)
      icon = ui.getNewImage(icon);
  }

  @Override
  public void createPageControls(final Composite pageContainer)
  {
    super.createPageControls(pageContainer);
    // Applies the icon chosen in the constructor to the dialog shell.
    getShell().setImage(icon);
    Activator.checkEnabledOrStarting(getShell(), this);
  }

  @Override
  public boolean performFinish()
  {
    // The operation is named with the wizard title, and the page adds its changes to it.
    ComplexOperation op = new ComplexOperation(title, null, undoRedo);

    // Only the page built for this wizard's code is non-null, so exactly one branch runs; the
    // unchecked cast depends on the factory pairing that code with TYPE.
    if (fieldPage != null)
      component = (TYPE)fieldPage.createField(op);

    if (tablePage != null)
      component = (TYPE)tablePage.create(op);

    if (columnPage != null)
      component = (TYPE)columnPage.create(op);

    if (actionPage != null)
      component = (TYPE)actionPage.createAction(op);

    // Finish fails, keeping the dialog open, when no component was made, nothing was added to op,
    // or executeOperation returns non-null; for example, the column page with no parent table
    // yields null here.
    if ( component == null || !op.hasPerformedAnOperation() || PropHelper.executeOperation(getShell(), op) != null)
      return false;

    return true;
  }

  /**
   * Read after the dialog returns OK, as the column page does to select a table it has just
   * created.
   */
  public TYPE getComponent()
  {
    return component;
  }

  @Override
  public EditorVirtualSpace getVirtualSpace()
  {
    return virtualSpace;
  }

  @Override
  public Value.Type getValueType()
  {
    return valueType;
  }

  @Override
  public void setValueType( Value.Type valueType )
  {
    this.valueType = valueType;
  }

  @Override
  public boolean isChooseTypeAllowed()
  {
    return chooseTypeAllowed;
  }

  @Override
  public Boolean isNullAllowed()
  {
    return nullAllowed;
  }

  @Override
  public void setNullAllowed( boolean allowable )
  {
    nullAllowed = allowable;
  }

  @Override
  public boolean doCreateDefaultValue()
  {
    return createDefaultValue;
  }

  @Override
  public VSReferenceOwnerData<VSTable, VSTableReference> getTableOwner()
  {
    return tableOwner;
  }

  @Override
  public IPropUndoRedo getUndoRedo()
  {
    return undoRedo;
  }

  /**
   * The requested name is kept here; registerRequestedNameListener and isComponentSelectable keep
   * their interface defaults.
   */
  @Override
  public String getRequestedName()
  {
    return requestedName;
  }
  
  @Override
  public void setRequestedName( String name )
  {
    this.requestedName = name;
  }
}
