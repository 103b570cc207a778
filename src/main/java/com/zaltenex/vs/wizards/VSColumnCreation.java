/*
 * Creation step that adds a new EditorVSColumnHeader to a virtual space and then links a UI
 * component to it. If onWizard ran, the column comes from the added wizard page; otherwise it is
 * built directly from the requested name and parent. assignReference then attaches a
 * VSColumnReference under the given atom to the component.
 */
package com.zaltenex.vs.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.vs.NewVSColumnWizardPage;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSColumnReference;

public class VSColumnCreation extends VSComponentCreation<EditorVSColumnHeader>
{
	final private UIComp uiComp;
	
	final private Atom atom;

	/**
	 * Set only by onWizard; while null, doCreate uses the static path.
	 */
	private NewVSColumnWizardPage wizardPage;


	public VSColumnCreation(final UIComp uiComp, final Atom atom, final EditorVirtualSpace virtualSpace, final IPropUndoRedo undoRedo)
	{
        // Columns start with no value type, no type choice, null not allowed and no table owner.
        super(virtualSpace, uiComp.getPropName(), null, false, false, false, null, undoRedo);
		this.uiComp = uiComp;
		this.atom = atom;
	}

	@Override
	public void onWizard(final AddUICompWizard addUICompWizard)
	{
		wizardPage = new NewVSColumnWizardPage(this);
		addUICompWizard.addPage(wizardPage);
	}

	@Override
	public String getDefaultName()
	{
		return uiComp.getPropName();
	}

	/**
	 * The wizard page path takes only the operation, so the unique name and parent computed by
	 * createVSComponent are not passed to it.
	 */
	@Override
	protected EditorVSColumnHeader doCreate(final Atom name, final PropCnr propCnr, final ComplexOperation op)
	{
		if (wizardPage != null)
			return wizardPage.create(op);
		return NewVSColumnWizardPage.doCreate(name, propCnr, this, op);
	}

	/**
	 * Returns false before creation or when the column has no name relative to its virtual space.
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

		VSColumnReference vsColumnReference = new VSColumnReference(atom, component);
		uiComp.addProp2((IGProp)vsColumnReference);
		return true;
	}
}
