/*
 * Creation step that adds a new EditorVSAction to a virtual space and then links a UI component to
 * it. The action is named after the component and always built directly, since no wizard page is
 * added; assignReference then attaches a VSActionReference under the given atom.
 */
package com.zaltenex.vs.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSActionReference;

public class VSActionCreation extends VSComponentCreation<EditorVSAction>
{
	final private UIComp uiComp;
	
	final private Atom atom;



	public VSActionCreation(final UIComp uiComp, final Atom atom, final EditorVirtualSpace virtualSpace, final IPropUndoRedo undoRedo)
	{
        // An action has no value type, no default value, no type choice, no nullability setting
        // and no table owner.
        super(virtualSpace, uiComp.getPropName(), null, false, false, null, null, undoRedo);
		this.uiComp = uiComp;
		this.atom = atom;
	}

	@Override
	public void onWizard(final AddUICompWizard addUICompWizard)
	{
	}

	@Override
	public String getDefaultName()
	{
		return uiComp.getPropName();
	}

	@Override
	protected EditorVSAction doCreate(final Atom name, final PropCnr propCnr, final ComplexOperation op)
	{EditorVSAction vsA = new EditorVSAction(name);
		op.addProp(propCnr, vsA);
		return vsA;
	}

	/**
	 * Returns false when nothing was created yet or the action has no name relative to its virtual
	 * space; otherwise it adds the reference to the UI component.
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

		VSActionReference vsActionReference = new VSActionReference(atom, component);
		uiComp.addProp2((IGProp)vsActionReference);
		return true;
	}
}
