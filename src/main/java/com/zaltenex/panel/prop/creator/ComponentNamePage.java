/*
 * Builds the wizard page where the user names a new component whose type label comes from its
 * designer. The constructor reads that label once and uses it in the title, the description and
 * the hint label. createControl adds one name field with a required atom-name validator and
 * forwards each edit to the optional VSFieldCreation. onValidate gates page completion, and
 * performFinish renames the component to the typed name.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.wizards.IPagePerformFinish;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.wizards.VSFieldCreation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class ComponentNamePage extends WizardPage implements IPagePerformFinish, IValidationMessage
{
	private final UIComp comp;
	private final UIComps comps;
	/**
	 * May be null; then the typed name is not forwarded.
	 */
	private final VSFieldCreation creation;
	private Text nameText;
	/**
	 * Lower-cased designer type label, reused in the description and hint; for example "Text"
	 * becomes "text".
	 */
	private String descriptionType;	
	
	
	ComponentNamePage(UIComps _comps, UIComp _comp, VSFieldCreation _creation)
	{
		super(ComponentNamePage.class.getName());
		comps = _comps;
		comp = _comp;
		creation = _creation;
		// The component must implement IPropDesigner, or this cast throws ClassCastException.
		String type = ((IPropDesigner)_comp).getDesigner().getCNDescriptionType();
		descriptionType = type.toLowerCase();
		setTitle("New " + type);
		setDescription("Enter name of the " + descriptionType + " component.");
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
		label.setText("The " + descriptionType + " name will also be used as a base name for the VirtualSpace field.");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		
		Label nameLabel = new Label(panel, SWT.NONE);
		nameLabel.setText("Name:");
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		ValidatorManager validatorManager = new ValidatorManager(this);
		
		nameText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// The validator reports to this page through onValidate.
		validatorManager.newValidator(nameText, "Text component name", true).setAtomNameValidator(comps, null, false);
		
		if (creation != null)
		{
			// Keeps the field creation's requested name in step with every edit of the name.
			nameText.addListener(SWT.Modify, ev -> { creation.setRequestedName(nameText.getText()); });
		}
		
		// Finish stays disabled until a valid name has been reported.
		setPageComplete(false);
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible == true)
		{
			// Focus moves to the name only after the page is made visible.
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
		// Renames the component to the atom of the typed text; always returns true.
		comp.renameProp2(Atom.get(name));
		return true;
	}
}
