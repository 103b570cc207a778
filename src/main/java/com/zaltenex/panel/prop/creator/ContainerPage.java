/*
 * Builds the wizard page for a new container, where the user enters a validated name and picks one
 * of four layouts. Radio buttons call applyLayout with codes 0 (absolute), 1 (border), 2 (grid)
 * and 3 (flexbox), which record the choice and enable only the options that belong to it.
 * performFinish replaces the container's layout manager with one for the chosen code and, for
 * grid, fills the container with empty placeholder cells. The static selectedLayout carries the
 * last finished choice to the next page of this class.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridData;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.EUIEmpty;
import com.zaltenex.panel.wizards.IPagePerformFinish;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComps;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

class ContainerPage extends WizardPage implements IPagePerformFinish, IValidationMessage
{
	private final EUIContainer container;
	private final UIComps comps;
	private Button liveBordersButton;
	private Spinner columnsSpinner;
	private Spinner rowsSpinner;
	private Label columnsLabel;
	private Label rowsLabel;
	/**
	 * Current layout code, set only by applyLayout and read by performFinish.
	 */
	private int layoutType;
	private Text nameText;
	/**
	 * Static, so the choice is shared by all instances and preselected the next time the page is
	 * built; starts at 2, the grid layout.
	 */
	private static int selectedLayout = 2;
	
	
	ContainerPage(UIComps _comps, EUIContainer _container)
	{
		super(ContainerPage.class.getName(), "New Container", null);
		setDescription("Enter container name and select layout.");
		comps = _comps;
		container = _container;
	}
	
	@Override
	public void createControl(Composite parent)
	{
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 5;
		
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(gridLayout);
		setControl(panel);
		
		Label nameLabel = new Label(panel, SWT.NONE);
		nameLabel.setText("Container &name:");
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		ValidatorManager validatorManager = new ValidatorManager(this);
		
		nameText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// Required name validator; its result reaches onValidate.
		validatorManager.newValidator(nameText, "Container name", true).setAtomNameValidator(comps, null, false);
				
		// Spans both grid columns so the bold heading gets a row of its own.
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = 5;
		Label label = new Label(panel, SWT.NONE);
		label.setText("Layout:");
		label.setLayoutData(gridData);
		label.setFont(ApplicationUI.getInstance().getBoldFont());
		
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = 5;
		gridData.horizontalIndent = 15;
		Button absoluteButton = new Button(panel, SWT.RADIO);
		absoluteButton.setLayoutData(gridData);
		absoluteButton.setText("&Absolute");
		absoluteButton.addListener(SWT.Selection, ev -> { applyLayout(0); });
		
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = 5;
		gridData.horizontalIndent = 15;
		Button borderButton = new Button(panel, SWT.RADIO);
		borderButton.setLayoutData(gridData);
		borderButton.setText("&Border");
		borderButton.addListener(SWT.Selection, ev -> { applyLayout(1); });
		
		// The live borders check box is indented under Border and is enabled only while code 1 is
		// selected.
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.horizontalIndent = 40;
		liveBordersButton = new Button(panel, SWT.CHECK);
		liveBordersButton.setLayoutData(gridData);
		liveBordersButton.setText("&Live borders");
		liveBordersButton.setToolTipText("Enables moving borders at runtime");
		
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = 5;
		gridData.horizontalIndent = 15;
		Button flexButton = new Button(panel, SWT.RADIO);
		flexButton.setLayoutData(gridData);
		flexButton.setText("&Flexbox");
		flexButton.addListener(SWT.Selection, ev -> { applyLayout(3); });
		
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gridData.verticalIndent = 5;
		gridData.horizontalIndent = 15;
		Button gridButton = new Button(panel, SWT.RADIO);
		gridButton.setLayoutData(gridData);
		gridButton.setText("&Grid");
		gridButton.addListener(SWT.Selection, ev -> { applyLayout(2); });
		
		// The columns label and its spinner share one row of the two-column grid, and likewise the
		// rows label and spinner below.
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = 40;
		columnsLabel = new Label(panel, SWT.NONE);
		columnsLabel.setText("&Columns:");
		columnsLabel.setLayoutData(gridData);
		
		columnsSpinner = new Spinner(panel, SWT.BORDER);
		// Selection 3, range 1 to 16, no decimal digits, step 1, page step 5.
		columnsSpinner.setValues(3, 1, 16, 0, 1, 5);
	
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.horizontalIndent = 40;
		rowsLabel = new Label(panel, SWT.NONE);
		rowsLabel.setText("&Rows:");
		rowsLabel.setLayoutData(gridData);
		
		rowsSpinner = new Spinner(panel, SWT.BORDER);
		// Selection 4, range 1 to 99; with the column default this gives 3 * 4 = 12 cells.
		rowsSpinner.setValues(4, 1, 99, 0, 1, 5);
		
		// Restores the previous choice. applyLayout is called directly afterwards because a
		// programmatic setSelection in SWT does not fire the Selection listener, so the enablement
		// would otherwise not match the selected radio.
		Button select = null;
		switch (selectedLayout)
		{
			case 0:	select = absoluteButton; break;
			case 1:	select = borderButton; break;
			case 2:	select = gridButton; break;
			case 3:	select = flexButton; break;
		}
		
		if (select != null)
		{
			select.setSelection(true);
		}
		applyLayout(selectedLayout);
		setPageComplete(false);
	}
	
	/**
	 * Records the code and enables controls by it: live borders only for 1, and both spinners with
	 * their labels only for 2.
	 */
	private void applyLayout(int type)
	{
		layoutType = type;
		liveBordersButton.setEnabled(type == 1);
		boolean enableColRows = type == 2;
		columnsSpinner.setEnabled(enableColRows);
		rowsSpinner.setEnabled(enableColRows);
		columnsLabel.setEnabled(enableColRows);
		rowsLabel.setEnabled(enableColRows);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);		
		if (visible == true)
		{
			nameText.setFocus();
		}
	}
	
	@Override
	public void onValidate(boolean valid)
	{
		setPageComplete(valid);
	}
	
	@Override
	public boolean performFinish()
	{
		// Remembers this choice for the next container page.
		selectedLayout = layoutType;
		// The old layout manager is removed first, so the one added below takes its place instead
		// of sitting beside it.
		container.removeProp2(Atom.LAYOUT_MANAGER);
		String name = nameText.getText();
		container.renameProp2(Atom.get(name));		
		switch (layoutType)
		{
			case 0:
			{
				EAbsoluteLayout layout = new EAbsoluteLayout(Atom.LAYOUT_MANAGER);
				container.addProp2(layout);
				break;
			}
			case 1:
			{
				EBorderLayout layoutManager = new EBorderLayout(Atom.LAYOUT_MANAGER);
				if (liveBordersButton.getSelection() == true)
				{
					// liveSize is set only when the box is checked; otherwise it stays unset on
					// the new layout.
					layoutManager.setBool("liveSize", true);
				}
				container.addProp2(layoutManager);
				break;
			}
			case 2:
			{
				int columns = columnsSpinner.getSelection();
				int rows = rowsSpinner.getSelection();
				
				EGridLayout layoutManager = new EGridLayout(Atom.LAYOUT_MANAGER);
				layoutManager.setColumnCount(columns);
				container.addProp2(layoutManager);
		
				// The placeholders go into the container's component list, one per grid cell.
				EUIComps parentComps = container.getCompsCnr();
				
				// count runs down from columns * rows while countComp counts up for the names; for
				// 3 columns and 4 rows this adds empty1 through empty12, each with its own grid
				// data.
				int countComp = 1;
				int count = columns * rows;
				while (--count >= 0)
				{
					EUIEmpty comp = new EUIEmpty(Atom.get("empty" + countComp));
					comp.addProp2(new EGridData(comp));
					parentComps.addProp2(comp);
					countComp++;
				}
				break;
			}
			case 3:
			{
				EFlexLayout layout = new EFlexLayout(Atom.LAYOUT_MANAGER);
				container.addProp2(layout);
				break;
			}
		}		
		return true;
	}
}
