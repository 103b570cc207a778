/*
 * Builds a wizard page where the user picks a parent VirtualSpace or group from a tree and types a
 * table name, which is validated against the selected parent. Selection changes re-point the name
 * validator and rerun validation, and the result reaches onValidate to set page completeness.
 * create then adds an EditorVSTable under the selected parent through a ComplexOperation. When the
 * wizard info names a table owner, create also updates that owner's table reference, or creates
 * one, so that it refers to the new table.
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
import com.zaltenex.vs.prop.EditorVSGroup;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTableReference;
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

/**
 * The "New" table wizard page allows setting the parent for the new table as well
 * as the table name.
 */
public class NewVSTableWizardPage extends WizardPage implements IValidationMessage
{
	static final String pageName = NewVSTableWizardPage.class.getName();

	private final INewVSComponentWizardInfo wizardInfo;
	private ValidatorManager validatorManager;

	/**
	 * Parent for the new table: it starts as the wizard's VirtualSpace and follows the tree
	 * selection whenever that selection has a PropCnr.
	 */
	private PropCnr virtualSpace;
	private Text nameText;
	private ControlValidator nameValidator;

	public NewVSTableWizardPage(INewVSComponentWizardInfo wizardInfo)
	{
		super(pageName);

		this.wizardInfo = wizardInfo;

		String description = "Select VirtualSpace Table parent and enter table name.";

		validatorManager = new ValidatorManager(this, description);
		setTitle("New VirtualSpace Table");
		setDescription(description);
		// Unlike the field page, this page always sets its title, description and image and
		// ignores any supplied by the wizard info.
		setImageDescriptor(ImageRegistry.getInstance().get("large/new_vs_table.png"));
	}

	@Override
	public void createControl(Composite parent)
	{
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = layout.verticalSpacing = ApplicationUI.getInstance().s10();

		Composite container = new Composite(parent, 0);
		container.setLayout(layout);

		setControl(container);

		CommonViewerEx viewer = new CommonViewerEx(container, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		// Only containers are shown, so no existing table can be picked on this page.
		viewer.setFilters(new ViewerFilter[]{new SelectPropViewerFilter(EditorVirtualSpace.class, EditorVSGroup.class)});
		ViewerToolTipSupport.enableFor(viewer);

		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		validatorManager.newValidator(tree, "Parent", true);

		SWTHelper.addTreeColumnResizer(tree);

		// Name column:
		TreeColumn nameColumn = new TreeColumn(tree, SWT.LEFT);
		nameColumn.setText("Parent");
		tree.setHeaderVisible(true);

		VirtualSpaceDesignerProp designer = wizardInfo.getVirtualSpace().getDesigner();
		viewer.setInput(new Object[]{ designer });
		viewer.expandAll();
		// The root is selected before the listener is attached, so this selection does not trigger
		// validation.
		viewer.setSelection(new StructuredSelection(designer), true);

		Label label = new Label(container, 0);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&Table name:");

		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		nameValidator = validatorManager.newValidator(nameText, "Table name", true);

		virtualSpace = wizardInfo.getVirtualSpace();
		// Names are first checked against the wizard's root VirtualSpace and re-checked whenever
		// another parent is selected.
		nameValidator.setAtomNameValidator(virtualSpace, null, false);

		viewer.addSelectionChangedListener(e -> {
			DesignerProp designerProp = Activator.getFirstSelectedProperty(e.getSelection());
			PropCnr propCnr = designerProp != null ? designerProp.getPropCnr() : null;

			// A selection without a PropCnr leaves the previous parent in place.
			if (propCnr != null && propCnr != virtualSpace)
			{
				virtualSpace = propCnr;
				nameValidator.setAtomNameValidator(virtualSpace, null, false);
			}

			validatorManager.validate();
		});

		// The name field starts empty, so the page begins incomplete until validation succeeds.
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		// The null check covers a setVisible call made before createControl has built the text
		// field.
		if (visible && nameText != null)
			nameText.setFocus();
	}

	@Override
	public void onValidate(boolean valid)
	{
		// Unlike the field page, any valid result completes the page, whether or not it is
		// visible.
		setPageComplete(valid);
	}

	public EditorVSTable create(ComplexOperation cop)
	{
		// The name is read from the widget and used exactly as typed, without being made unique.
		String table = nameText.getText();
		EditorVSTable vstable = new EditorVSTable(Atom.get(table));
		cop.addProp(virtualSpace, vstable);

		VSReferenceOwnerData tableOwner = wizardInfo.getTableOwner();
		if (tableOwner != null)
		{
			// The reference value is the table's name relative to the wizard's root VirtualSpace,
			// not relative to the selected parent.
			String prop = vstable.getRelativePropName(wizardInfo.getVirtualSpace());
			VSTableReference vsrefProp = (VSTableReference)tableOwner.getReferenceProp();
			// An existing reference prop is set to the new name through cop; otherwise a reference
			// prop holding the name is created and added to the owner. Both casts require
			// VSTableReference.
			if (vsrefProp != null)
				cop.setPropValue(vsrefProp, prop);
			else
			{
				vsrefProp = (VSTableReference)tableOwner.createReferenceProp(prop);
				cop.addProp(tableOwner.owner, vsrefProp);
			}
		}

		return vstable;
	}

	/**
	 * Only adds the table to justCreated; unlike create, it does not touch any table-owner
	 * reference.
	 */
	public static EditorVSTable doCreate(Atom atom, PropCnr justCreated, INewVSComponentWizardInfo wizardInfo, ComplexOperation cop)
	{
		EditorVSTable vstable = new EditorVSTable(atom);
		cop.addProp(justCreated, vstable);
		return vstable;
	}
}
