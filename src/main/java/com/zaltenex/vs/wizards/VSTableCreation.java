/*
 * Creation step that adds a new EditorVSTable to a virtual space and then links a UI component to
 * it. If onWizard ran, the table comes from the added wizard page; otherwise it is built directly
 * from the requested name and parent. assignReference then attaches a VSTableReference under the
 * given atom to the component.
 */
package com.zaltenex.vs.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.vs.NewVSTableWizardPage;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSTableReference;

public class VSTableCreation extends VSComponentCreation<EditorVSTable>
{
	final private UIComp uiComp;
	
	final private Atom atom;

	/**
	 * Set only by onWizard; while null, doCreate uses the static path.
	 */
	private NewVSTableWizardPage wizardPage;


	public VSTableCreation(final UIComp uiComp, final Atom atom, final EditorVirtualSpace virtualSpace, final IPropUndoRedo undoRedo)
	{
        // Tables start with no value type, no type choice, null not allowed and no table owner.
        super(virtualSpace, uiComp.getPropName(), null, false, false, false, null, undoRedo);
		this.uiComp = uiComp;
		this.atom = atom;
	}

	@Override
	public void onWizard(final AddUICompWizard addUICompWizard)
	{
		wizardPage = new NewVSTableWizardPage(this);
		addUICompWizard.addPage(wizardPage);
	}

	@Override
	public String getDefaultName()
	{
		return uiComp.getPropName();
	}

	@Override
	protected EditorVSTable doCreate(final Atom name, final PropCnr propCnr, final ComplexOperation op)
	{
		if (wizardPage != null)
			return wizardPage.create(op);
		return NewVSTableWizardPage.doCreate(name, propCnr, this, op);
	}

	@Override
	public boolean assignReference()
	{
		if (createdComponent == null)
			return false;
		final EditorVirtualSpace vs = createdComponent.getVirtualSpace();
		final String component = createdComponent.getRelativePropName(vs);
		if (component == null)
			return false;

		VSTableReference vsTableReference = new VSTableReference(atom, component);
		uiComp.addProp2((IGProp)vsTableReference);
		return true;
	}
}
