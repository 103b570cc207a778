/*
 * Builds a wizard page where the user picks a parent from a tree of VirtualSpace and group nodes
 * (and, when the wizard info allows it, an existing field), types a field name, picks a value type
 * and sets whether null is allowed. Each control writes its value straight back into the shared
 * INewVSComponentWizardInfo. The tree selection re-points the name validator at the chosen
 * container. The ValidatorManager reports results through onValidate, which marks the page
 * complete only while it is visible. createField or create then turns the stored settings into an
 * EditorVSField added through a ComplexOperation.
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
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSGroup;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.Value;
import com.galvedor.Value.Type;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The "New" field wizard page allows setting the container for the new field as well as the field name.
 */
public class NewVSFieldWizardPage extends WizardPage implements IValidationMessage
{
	static final String pageName = NewVSFieldWizardPage.class.getName();

	private final INewVSComponentWizardInfo wizardInfo;
	private ValidatorManager validatorManager;

	/**
	 * Existing field picked in the tree; when set, create returns it instead of building a new
	 * one. It is only assigned inside the chooseType branch of the selection listener.
	 */
	private EditorVSField selectedField;
	/**
	 * Container the new field goes into: it starts as the wizard's VirtualSpace in createControl
	 * and then follows the tree selection, ignoring selections that have no PropCnr.
	 */
	private PropCnr virtualSpace;
	private Text nameText;
	private Combo typeCombo;
	private Button nullButton;

	private ControlValidator nameValidator;

	public NewVSFieldWizardPage(INewVSComponentWizardInfo wizardInfo)
	{
		super(pageName);

		this.wizardInfo = wizardInfo;

		String title = wizardInfo.getTitle();
		if (title == null)
			title = "New VirtualSpace Field";

		// The defaults apply only when the wizard info supplies nothing, and the large image is
		// set only on the default-description path, so a supplied description leaves the page
		// without this image.
		String description = wizardInfo.getDescription();
		if (description == null)
		{
			description = "Select VirtualSpace Field parent and enter field name.";
			setImageDescriptor(ImageRegistry.getInstance().get("large/new_vs_field.png"));
		}

		// The manager takes the page as its IValidationMessage, so every validate call ends in
		// onValidate below.
		validatorManager = new ValidatorManager(this, description);
		setTitle(title);
		setDescription(description);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent)
	{
		ApplicationUI appUI = ApplicationUI.getInstance();
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = layout.verticalSpacing = appUI.s10();

		Composite container = new Composite(parent, 0);
		container.setLayout(layout);

		setControl(container);

		CommonViewerEx viewer = new CommonViewerEx(container, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// The tree shows only VirtualSpace and group nodes unless existing fields may be picked,
		// in which case field nodes are added to the same filter below.
		SelectPropViewerFilter filter = new SelectPropViewerFilter(EditorVirtualSpace.class, EditorVSGroup.class);
		viewer.setFilters(new ViewerFilter[]{filter});
		ViewerToolTipSupport.enableFor(viewer);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = appUI.cy(400);
		Tree tree = viewer.getTree();
		tree.setLayoutData(gd);
		tree.setHeaderVisible(true);
		SWTHelper.addTreeColumnResizer(tree);

		// Name column:
		String parentHeaderText = "Parent";
		TreeColumn nameColumn = new TreeColumn(tree, SWT.LEFT);
		if (wizardInfo.isComponentSelectable())
		{
			filter.add(EditorVSField.class);
			parentHeaderText = "Parent or existing field";
		}
		nameColumn.setText(parentHeaderText);
		// The tree validator is labelled with the header text, so it is registered only after that
		// text is settled.
		validatorManager.newValidator(tree, parentHeaderText, true);

		VirtualSpaceDesignerProp designer = wizardInfo.getVirtualSpace().getDesigner();
		// The designer root is selected before the selection listener is added, so this first
		// selection does not run validation or change virtualSpace.
		viewer.setInput(new Object[]{ designer });
		viewer.expandAll();
		viewer.setSelection(new StructuredSelection(designer), true);

		Label label = new Label(container, 0);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&Field name:");

		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every edit is stored in wizardInfo at once, so createField reads the name from there
		// rather than from the widget.
		nameText.addListener(SWT.Modify, e -> wizardInfo.setRequestedName(nameText.getText()));

		// Just in case the dialog being edited already had a name set:
		String reqName = wizardInfo.getRequestedName();
		// The Modify listener is already attached, so this setText also writes the same name back
		// into wizardInfo.
		if (reqName != null)
			nameText.setText(reqName);

		virtualSpace = wizardInfo.getVirtualSpace();

		nameValidator = validatorManager.newValidator(nameText, "Field name", true);
		// The initial name check runs against the wizard's own VirtualSpace until another
		// container is selected.
		nameValidator.setAtomNameValidator(virtualSpace, null, false);

		wizardInfo.registerRequestedNameListener(() -> {
			String name = wizardInfo.getRequestedName();
			// The inequality check stops a loop: setText fires Modify, which calls
			// setRequestedName, which would notify this listener again.
			if (name != null && !name.equals(nameText.getText()))
			{
				nameText.setText(name);
				validatorManager.validate();
			}
		});

		boolean chooseType = wizardInfo.isChooseTypeAllowed();

		Label label2 = new Label(container, 0);
		label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label2.setText("&Value type:");
		label2.setEnabled(chooseType);

		typeCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Items are added in Type.values() order, so combo index i always maps to
		// Type.values()[i]; the selection listener and the write-back below depend on this. If the
		// current type is the third constant, index 2 is selected.
		for (Type type : Type.values())
		{
			typeCombo.add(type.name());
			if (type == wizardInfo.getValueType())
				typeCombo.select(typeCombo.getItemCount() - 1);
		}

		typeCombo.addListener(SWT.Selection, e -> wizardInfo.setValueType(Type.values()[typeCombo.getSelectionIndex()]));
		// When no constant matched the current type, the first one is selected and written back,
		// so wizardInfo holds a type after this step.
		if (typeCombo.getSelectionIndex() < 0)
			typeCombo.select(0);
		wizardInfo.setValueType(Type.values()[typeCombo.getSelectionIndex()]);
		typeCombo.setEnabled(chooseType);

		// isNullAllowed is a tri-state Boolean: null lets the user choose, with the box enabled
		// and checked by default; TRUE or FALSE fixes the value and disables the box. For example,
		// FALSE gives a disabled, unchecked box.
		boolean isAllowNull = wizardInfo.isNullAllowed() == null;
		boolean defaultAllowNull = isAllowNull || wizardInfo.isNullAllowed();

		Label label3 = new Label(container, 0);
		label3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label3.setText("&Null value:");
		label3.setEnabled(isAllowNull);

		nullButton = new Button(container, SWT.CHECK);
		nullButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		nullButton.setText("&Allow null");
		nullButton.setEnabled(isAllowNull);
		nullButton.setSelection(defaultAllowNull);
		nullButton.addListener(SWT.Selection, e -> wizardInfo.setNullAllowed(nullButton.getSelection()));
		// The effective choice is written back even when the user never touches the box.
		wizardInfo.setNullAllowed(defaultAllowNull);

		setPageComplete(false);

		viewer.addSelectionChangedListener(e -> {
			DesignerProp designerProp = Activator.getFirstSelectedProperty(e.getSelection());

			PropCnr propCnr = designerProp != null ? designerProp.getPropCnr() : null;

			// Switching between "existing field" and "new field" happens only when the type may be
			// chosen; otherwise selectedField stays null.
			if (chooseType)
			{
				boolean enable;

				if (propCnr instanceof EditorVSField)
				{
					selectedField = (EditorVSField)propCnr;
					// Picking an existing field disables the name, type and null inputs, since
					// nothing new is created for it.
					enable = false;
				}
				else
				{
					selectedField = null;
					enable = true;
				}

				label.setEnabled(enable);
				nameText.setEnabled(enable);

				label2.setEnabled(enable && chooseType);
				typeCombo.setEnabled(enable && chooseType);

				label3.setEnabled(enable && isAllowNull);
				nullButton.setEnabled(enable && isAllowNull);
			}

			// A selection with no PropCnr keeps the previous target, and the validator is
			// re-pointed only when the container actually changes.
			if (propCnr != null && propCnr != virtualSpace)
			{
				virtualSpace = propCnr;
				nameValidator.setAtomNameValidator(virtualSpace, null, false);
			}

			// Validation runs on every selection so that page completeness follows the tree.
			validatorManager.validate();
		});

		// An empty name keeps the page incomplete without running validation; a pre-filled name is
		// validated at once.
		if (nameText.getText().isEmpty())
			setPageComplete(false);
		else
			validatorManager.validate();
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Just in case the dialog being edited set its own name:
			String reqName = wizardInfo.getRequestedName();
			if (reqName != null)
				nameText.setText(reqName);
		}

		super.setVisible(visible);

		if (visible)
		{
			nameText.setFocus();

			// Validation runs after super.setVisible so that onValidate sees a visible control and
			// can complete the page.
			if (nameText.getText().isEmpty())
				setPageComplete(false);
			else
				validatorManager.validate();
		}
	}

	@Override
	public void onValidate(boolean valid)
	{
		// A result is accepted only while the control exists and is visible, so validation run
		// from createControl before the page is shown leaves it incomplete.
		setPageComplete(valid && getControl() != null && getControl().isVisible());
	}

	EditorVSField createField(ComplexOperation cop)
	{
		// The atom is made unique within the current target container, starting from the requested
		// name; selectedField is not consulted here.
		Atom atom = virtualSpace.createUniqueAtom(wizardInfo.getRequestedName());
		return doCreate(atom, virtualSpace, wizardInfo, cop);
	}

	/**
	 * Creates a field and adds an operation that adds it to 'justCreated'.
	 * If an existing field is selected, nothing is created and that field is returned.
	 */
	public EditorVSField create(Atom atom, PropCnr justCreated, ComplexOperation cop)
	{
		return selectedField != null ? selectedField : doCreate(atom, justCreated, wizardInfo, cop);
	}

	/**
	 * A null nullAllowed counts as false. The stored value is the type's default unless null is
	 * allowed and no default is requested, in which case it is the type's null value. For example,
	 * TRUE with doCreateDefaultValue false gives type.nullValue, while a null nullAllowed gives
	 * type.createDefault().
	 */
	public static EditorVSField doCreate(Atom atom, PropCnr justCreated, INewVSComponentWizardInfo wizardInfo, ComplexOperation cop)
	{
		EditorVSField field = new EditorVSField(atom);
		Boolean nullAllowed = wizardInfo.isNullAllowed();
		boolean allowNull = nullAllowed != null && nullAllowed;
		field.setNullAllowed(allowNull);
		Type type = wizardInfo.getValueType();
		Value defVal = wizardInfo.doCreateDefaultValue() || !allowNull ? type.createDefault() : type.nullValue;
		// The cast requires justCreated to be a GProp; any other PropCnr throws
		// ClassCastException.
		field.setRawValue(defVal, (GProp)justCreated);
		// The addition is recorded in cop rather than applied directly, so it becomes part of that
		// operation.
		cop.addProp(justCreated, field);
		return field;
	}
}
