/*
 * Creation step that adds a new EditorVSField to a virtual space and then links a UI component to
 * it. Unlike the other steps, the caller supplies the value type, default-value flag, type choice
 * and nullability. The field is built by the wizard page if one was added, otherwise directly.
 * assignReference then attaches a VSFieldReference under the given atom to the component.
 */
package com.zaltenex.vs.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.vs.NewVSFieldWizardPage;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSFieldReference;

public class VSFieldCreation extends VSComponentCreation<EditorVSField>
{
	final private UIComp uiComp;
	
	final private Atom atom;

	/**
	 * Set only by onWizard; while null, doCreate uses the static path.
	 */
	private NewVSFieldWizardPage wizardPage;


	public VSFieldCreation(final UIComp uiComp, final Atom atom, final EditorVirtualSpace virtualSpace, final Value.Type valueType, final boolean doCreateDefault, final boolean chooseTypeAllowed, final Boolean nullAllowed, final IPropUndoRedo undoRedo)
	{
        // Passes the caller's type and null settings through unchanged, with no table owner.
        super(virtualSpace, uiComp.getPropName(), valueType, doCreateDefault,
            chooseTypeAllowed, nullAllowed, null, undoRedo);
		this.uiComp = uiComp;
		this.atom = atom;
	}

	@Override
	public void onWizard(final AddUICompWizard addUICompWizard)
	{
		wizardPage = new NewVSFieldWizardPage(this);
		addUICompWizard.addPage(wizardPage);
	}

	@Override
	public String getDefaultName()
	{
		return uiComp.getPropName();
	}

	/**
	 * Both paths receive the unique name and parent computed by createVSComponent, so the field is
	 * created where getVSParent pointed at that moment.
	 */
	@Override
	protected EditorVSField doCreate(final Atom name, final PropCnr propCnr, final ComplexOperation op)
	{
		if (wizardPage != null)
			return wizardPage.create(name, propCnr, op);
		return NewVSFieldWizardPage.doCreate(name, propCnr, this, op);
	}

	/**
	 * Returns false before creation or when the field has no name relative to its virtual space;
	 * otherwise it adds the reference to the UI component.
	 */
	@Override
	public boolean assignReference()
	{
		if (createdComponent == null)
			return false;
		final EditorVirtualSpace vs = createdComponent.getVirtualSpace();
		final String component = createdComponent.getRelativePropName(vs);
		if (component == null)
			return false;

		VSFieldReference vsFieldReference = new VSFieldReference(atom, component);
		uiComp.addProp2((IGProp)vsFieldReference);
		return true;
	}
}
