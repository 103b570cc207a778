/*
 * Wizard page that collects a parent container and a name for a new virtual-space action. A tree
 * shows the virtual space's designer and offers the space and its groups as parents. A text field
 * holds the name. Validators on both controls report through onValidate, which gates page
 * completion. The name validator is rebound whenever the chosen parent changes. createAction needs
 * createControl to have run, because it reads nameText and selectedCnr.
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
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSGroup;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

@SuppressWarnings("javadoc")
class NewVSActionPage extends WizardPage implements IValidationMessage {
	/**
	 * The class name also serves as the wizard page name.
	 */
	static final String className = NewVSActionPage.class.getName();

	private final INewVSComponentWizardInfo wizardInfo;
	private ValidatorManager validatorManager;

	private PropCnr selectedCnr;     // Holder of selected parent
	private Text nameText;

	private ControlValidator nameValidator;

	/**
	 * Create new page
	 * @param wizardInfo Shared information about editor and wizard progress
	 */
	NewVSActionPage(INewVSComponentWizardInfo wizardInfo) {
		super(className);
		this.wizardInfo = wizardInfo;

		String message =  "Select VirtualSpace Action parent and enter action name.";

		// The page is passed in as the IValidationMessage, so validation results come back through
		// onValidate.
		validatorManager = new ValidatorManager(this, message);

		// Setup wizard initial text
		setTitle("New VirtualSpace Action");
		setDescription(message);

		// Set image
		setImageDescriptor(ImageRegistry.getInstance().get("large/new_vs_action.png"));
	}

	@Override public void createControl(Composite parent) {
		ApplicationUI ui = ApplicationUI.getInstance();

		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = gl.verticalSpacing = ui.s10();

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(gl);

		// Page control will be the page composite
		setControl(composite);

		CommonViewerEx viewer = new CommonViewerEx(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// The filter receives the virtual space and group classes, the two parent kinds this page
		// offers.
		viewer.setFilters(new ViewerFilter[]{new SelectPropViewerFilter(EditorVirtualSpace.class, EditorVSGroup.class)});

		// Enable other common tooltip support
		ViewerToolTipSupport.enableFor(viewer);

		// Update layout to the actual tree widget
		Tree tree = viewer.getTree();
		// The tree spans both grid columns, so the label and text below share the row beneath it.
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// Validate parent selection
		validatorManager.newValidator(tree, "Parent", true);

		// Set tree control
		SWTHelper.addTreeColumnResizer(tree);

		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText("Parent");
		tree.setHeaderVisible(true);

		// Select in navigator
		EditorVirtualSpace virtualSpace = this.wizardInfo.getVirtualSpace();
		VirtualSpaceDesignerProp designer = virtualSpace.getDesigner();
		// Set input and expand project to show immediate content
		viewer.setInput(new Object[]{designer});
		viewer.expandAll();
		// Selecting the designer at the start matches selectedCnr, which is set to the virtual
		// space below.
		viewer.setSelection(new StructuredSelection(designer), true);

		// Action name
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&Action name:");

		nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.nameValidator = validatorManager.newValidator(nameText, "Action name", true);
		// The name check starts bound to the virtual space, the parent selected when the page opens.
		this.selectedCnr = virtualSpace;
		// The null and false arguments stay the same each time the validator is rebound in the
		// selection listener.
		this.nameValidator.setAtomNameValidator(this.selectedCnr, null, false);

		viewer.addSelectionChangedListener(event -> {
			DesignerProp selectedGProp = Activator.getFirstSelectedProperty(event.getSelection());
			// An empty selection, or one without a property, gives null and keeps the previous
			// parent.
			PropCnr selectedCnr =  (selectedGProp != null) ? selectedGProp.getPropCnr() : null;

			// The validator is rebound only on a real parent change, but validate runs on every
			// selection event so the tree validator sees the new state.
			if (selectedCnr != null && selectedCnr != NewVSActionPage.this.selectedCnr) {
				NewVSActionPage.this.selectedCnr = selectedCnr;
				NewVSActionPage.this.nameValidator.setAtomNameValidator(NewVSActionPage.this.selectedCnr, null, false);
			}
			NewVSActionPage.this.validatorManager.validate();
		});

		// Page is completed by validation
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// nameText is null if the page becomes visible before createControl has run.
		if (visible && nameText != null) {
			nameText.setFocus();
		}
	}

	@Override
	public void onValidate(boolean validationResult) {
		setPageComplete(validationResult);
	}

	/** Create action */
	EditorVSAction createAction(ComplexOperation operation) {
		// The name is taken exactly as typed. The new action is only recorded in the caller's
		// operation under the last chosen parent.
		String actionName = nameText.getText();
		EditorVSAction action = new EditorVSAction(Atom.get(actionName));
		operation.addProp(selectedCnr, action);
		return action;
	}
}
