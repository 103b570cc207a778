/*
 * A wizard page with a table of three panel types and a table of four initial layouts. Each row's
 * DesignerProp is stored in a list at the same index as its table row, so a selection index maps
 * directly to its designer. At construction the page reads the last chosen layout class name from
 * preferences, or falls back to EGridLayout, and uses it to preselect a row. getSelectedLayout
 * writes the choice back. The page is complete once its controls exist, because both tables always
 * end up with a selection.
 */
package com.zaltenex.panel;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUIDialog;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class PanelTypePage extends WizardPage
{
  /**
   * Index-aligned with the rows of panelTypeTable; layoutDesigners is aligned with layoutTable in
   * the same way.
   */
  private final ArrayList<DesignerProp> panelDesigners = new ArrayList<>();
  private final ArrayList<DesignerProp> layoutDesigners = new ArrayList<>();

  private final IPreferenceStore preferences;
  /**
   * Fully qualified class name, compared against each layout's PropCnr class in addLayout.
   */
  private final String initialLayoutClass;

  private Table panelTypeTable;
  private Table layoutTable;

  PanelTypePage(IPreferenceStore store)
  {
    super(PanelTypePage.class.getName(), "New Panel", null);

    // Get last used layout and use it as default
    String lastLayout = store.getString("panel.type.initialLayout");

    // The preference store returns an empty string for an unset key.
    if (lastLayout.isEmpty())
    {
      lastLayout = EGridLayout.class.getName();
    }

    this.preferences = store;
    this.initialLayoutClass = lastLayout;

    setDescription("Select panel type and initial layout.");
  }

  @Override
  public void createControl(Composite mainPanel)
  {
    Composite dialogPanel = new Composite(mainPanel, SWT.NONE);
    setControl(dialogPanel);
    dialogPanel.setLayout(new GridLayout(1, false));

    ApplicationUI appln = ApplicationUI.getInstance();

    // + Panel type -------------------------------------------------------------------------
    Label panelTypeLabel = new Label(dialogPanel, SWT.NONE);
    panelTypeLabel.setText("Panel type:");
    panelTypeLabel.setFont(appln.getBoldFont());

    panelTypeTable = new Table(dialogPanel, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
    panelTypeTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    new TableColumn(panelTypeTable, SWT.LEFT);
    SWTHelper.addTableColumnResizer(panelTypeTable);

    addPanelType(new EUIPanel(Atom.DATA_CONTAINER));
    addPanelType(new EUIDialog(Atom.DATA_CONTAINER));
    addPanelType(new EUIPanelPart(Atom.DATA_CONTAINER));
    // getSelectedPanel relies on a row always being selected.
    panelTypeTable.select(0);

    // Insert a separation ----------------------------------------------------------------------------
    GridData gData = new GridData(SWT.FILL, SWT.FILL, false, false);
    gData.verticalIndent = 10;

    Label line = new Label(dialogPanel, SWT.SEPARATOR | SWT.HORIZONTAL);
    line.setLayoutData(gData);

    // + Layout -------------------------------------------------------------------------
    Label layoutLabel = new Label(dialogPanel, SWT.NONE);
    layoutLabel.setText("Initial layout:");
    layoutLabel.setFont(appln.getBoldFont());

    layoutTable = new Table(dialogPanel, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
    layoutTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    new TableColumn(layoutTable, SWT.LEFT);
    SWTHelper.addTableColumnResizer(layoutTable);

    // Add available layouts
    addLayout(new EAbsoluteLayout(Atom.LAYOUT_MANAGER).getDesigner());
    addLayout(new EBorderLayout(Atom.LAYOUT_MANAGER).getDesigner());
    addLayout(new EFlexLayout(Atom.LAYOUT_MANAGER).getDesigner());
    // The grid layout is set to one column before its designer is taken; this instance is what
    // getSelectedLayout returns.
    EGridLayout egl = new EGridLayout(Atom.LAYOUT_MANAGER);
    egl.setColumnCount(1);
    addLayout(egl.getDesigner());

    // No layout class matched the stored name, so the first row is used.
    if (layoutTable.getSelectionIndex() < 0)
    {
      layoutTable.select(0);
    }

    setPageComplete(true);
  }

  /**
   * Focus is set after the superclass has shown the page.
   */
  public void setVisible(boolean newVisibility)
  {
    super.setVisible(newVisibility);

    if (newVisibility)
    {
      panelTypeTable.setFocus();
    }
  }

  private void addPanelType(UIPanelBase panel)
  {
    panel.getLayout();
    // The cast requires each panel type passed in to implement IPropDesigner.
    DesignerProp designer = ((IPropDesigner)panel).getDesigner();

    TableItem item = new TableItem(panelTypeTable, SWT.NONE);
    item.setImage(designer.getCNImage(0));
    item.setText(designer.getCNDescriptionType());

    panelDesigners.add(designer);
  }

  private void addLayout(DesignerProp designer)
  {
    // Add the layout to the table, selecting it if it was the last used one
    TableItem item = new TableItem(layoutTable, SWT.NONE);
    item.setImage(designer.getCNImage(0));
    item.setText(designer.getCNText(0));

    layoutDesigners.add(designer);

    // Layouts are matched by class name, so renaming a layout class loses the stored preference
    // and the first row is preselected instead.
    if (designer.getPropCnr().getClass().getName().equals(initialLayoutClass))
    {
      // The new row is the last one, so its index is the count minus one. With the EGridLayout
      // fallback, the fourth row (index 3) gets selected.
      layoutTable.select(layoutTable.getItemCount() - 1);
    }
  }

  UIPanelBase getSelectedPanel()
  {
    // Returns the PropCnr held by the designer built in createControl, so repeated calls give the
    // same object.
    return (UIPanelBase)panelDesigners.get(panelTypeTable.getSelectionIndex()).getPropCnr();
  }

  PropCnr getSelectedLayout()
  {
    DesignerProp designer = layoutDesigners.get(this.layoutTable.getSelectionIndex());
    PropCnr layout = designer.getPropCnr();

    // Every call stores the selected layout class as the preselection for the next wizard.
    preferences.setValue("panel.type.initialLayout", layout.getClass().getName());

    return layout;
  }
}
