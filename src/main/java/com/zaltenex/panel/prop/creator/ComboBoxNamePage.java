/*
 * Builds the wizard page where the user names a new combobox. createControl lays out a two-column
 * grid with a hint label and one name field, attaches a required atom-name validator checked
 * against comps, and forwards each edit to the optional VSFieldCreation so its requested name
 * follows the text. Validation results come back through onValidate and decide page completion,
 * and performFinish renames the box to the typed name.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.wizards.IPagePerformFinish;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.wizards.VSFieldCreation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComps;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class ComboBoxNamePage extends WizardPage implements IPagePerformFinish, IValidationMessage
{
	private final EUIComboBox box;
	private final UIComps comps;
	/**
	 * May be null; then the typed name is not forwarded to any field creation.
	 */
	private final VSFieldCreation creation;
	private Text nameText;
	
	
	ComboBoxNamePage(UIComps _comps, EUIComboBox _box, VSFieldCreation _creation)
	{
		super(ComboBoxNamePage.class.getName(), "New Combobox", null);
		setDescription("Enter name of the combobox. This name will be used for the VirtualSpace Field.");
		comps = _comps;
		box = _box;
		creation = _creation;
	}
	
	@Override
	public void createControl(Composite parent)
	{
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 15;
		
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(gridLayout);
		setControl(panel);
		
		Label label = new Label(panel, SWT.NONE);
		label.setText("The name will also be used as a base name for the VirtualSpace field.");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		
		Label nameLabel = new Label(panel, SWT.NONE);
		nameLabel.setText("Combobox name:");
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		ValidatorManager validatorManager = new ValidatorManager(this);
		
		nameText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// The validator manager was given this page, and its result reaches onValidate, which
		// turns it into page completion.
		validatorManager.newValidator(nameText, "Combobox name", true).setAtomNameValidator(comps, null, false);
		
		if (creation != null)
		{
			// Forwards the name on every modification, so the VirtualSpace field's requested name
			// always matches the current text.
			nameText.addListener(SWT.Modify, ev -> { creation.setRequestedName(nameText.getText()); });
		}
		
		// Starts incomplete so Finish stays disabled until the validator reports a valid name.
		setPageComplete(false);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);		
		if (visible == true)
		{
			// Focus is set only after the page is shown, so typing goes straight into the name
			// field.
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
		String name = nameText.getText();
		// The typed text becomes an atom and the new property name of the box; returning true
		// never blocks the wizard from finishing.
		box.renameProp2(Atom.get(name));
		return true;
	}
}
