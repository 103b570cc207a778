/*
 * Wizard page that collects a table name, checks it with an atom-name validator over the given
 * components and renames the table to it on finish. nameText is created in createControl, so
 * setVisible and performFinish depend on that call having happened first. onValidate turns each
 * validation result into the page-complete state. An optional VSTableCreation receives the current
 * text after every modification.
 */
package com.zaltenex.panel.prop.creator;

import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.panel.wizards.IPagePerformFinish;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.wizards.VSTableCreation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIComps;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class NewTablePage extends WizardPage implements IPagePerformFinish, IValidationMessage {
	private final EUITable table;
	
	private final UIComps comps;
	private final VSTableCreation creation;

	private Text nameText;

	NewTablePage(UIComps comps, EUITable table, VSTableCreation creation) {
		super(NewTablePage.class.getName(), "New Table", null);
		setDescription("Enter name of the table. This name will be used for the VirtualSpace Table.");

		this.comps = comps;
		this.table = table;
		this.creation = creation;
	}

	@Override
	public void createControl(Composite composite) {
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 15;
		
		Composite composite1 = new Composite(composite, SWT.NONE);
		composite1.setLayout(layout);
		setControl(composite1);

		Label label = new Label(composite1, SWT.NONE);
		label.setText("The name will also be used as a base name for the VirtualSpace table.");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));

		Label label1 = new Label(composite1, SWT.NONE);
		label1.setText("Table name:");
		label1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// Passing the page as the message target makes validator results arrive in onValidate.
		ValidatorManager manager = new ValidatorManager(this);
		nameText = new Text(composite1, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		manager.newValidator(nameText, "Table name", true).setAtomNameValidator(comps, null, false);
		// With a null creation, nothing beyond validation reacts to edits. Otherwise the full text
		// goes to setRequestedName on every modification, for example "t" and then "t1" while
		// typing "t1".
		if(creation != null)
			nameText.addListener(SWT.Modify, event -> creation.setRequestedName(nameText.getText()));

		// Finish stays disabled until the first successful validation calls onValidate(true).
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible)
			nameText.setFocus();
	}

	@Override
	public void onValidate(boolean success) {
		setPageComplete(success);
	}

	@Override
	public boolean performFinish() {
		String text = nameText.getText();
		// The table is renamed to the Atom for the entered text, and true is returned
		// unconditionally.
		table.renameProp2(Atom.get(text));
		return true;
	}
}
