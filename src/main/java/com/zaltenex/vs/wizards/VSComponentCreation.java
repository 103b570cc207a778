/*
 * Base for the steps that add one component to a virtual space from a wizard and then link it to a
 * UI component. It holds the settings a wizard page reads and edits: requested name, parent, value
 * type, nullability, title and description. createVSComponent makes the name unique in the parent
 * and lets the subclass build the component, storing it in createdComponent. assignReference must
 * be called after that; before it, the subclasses return false.
 */
package com.zaltenex.vs.wizards;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.wizards.AddUICompWizard;
import com.zaltenex.vs.INewVSComponentWizardInfo;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableReference;

public abstract class VSComponentCreation<VSTYPE extends VSComponent> implements INewVSComponentWizardInfo
{
	private final EditorVirtualSpace virtualSpace;
	private String requestedName;
	/**
	 * Parent the component is created in; starts as the virtual space itself and can be moved by
	 * setVSParent.
	 */
	private PropCnr vsParent;
	private Value.Type valueType;
	private boolean doCreateDefault;
	private final boolean chooseTypeAllowed;
    /**
     * Tri-state: null leaves nullability unset, while true or false record a choice.
     */
    private Boolean nullAllowed;
	private final VSReferenceOwnerData<VSTable, VSTableReference> tableOwner;
    private final IPropUndoRedo undoRedo;
	private String title;
	private String description;
	/**
	 * Single listener slot; registering again replaces the previous listener.
	 */
	private Runnable requestedNameListener;
	
	/**
	 * Set by createVSComponent and read by assignReference in subclasses; null until creation.
	 */
	protected VSTYPE createdComponent;

	
	
    public VSComponentCreation(final EditorVirtualSpace virtualSpace, final String requestedName,
        final Value.Type valueType, final boolean doCreateDefault, final boolean chooseTypeAllowed,
        final Boolean nullAllowed,
        final VSReferenceOwnerData<VSTable, VSTableReference> tableOwner, final IPropUndoRedo undoRedo)
	{
		this.virtualSpace = virtualSpace;
		this.requestedName = requestedName;
		this.valueType = valueType;
		this.chooseTypeAllowed = chooseTypeAllowed;
        this.nullAllowed = nullAllowed;
		this.tableOwner = tableOwner;
        this.undoRedo = undoRedo;
		vsParent = virtualSpace;
	}
	
	
	@Override
	public void registerRequestedNameListener(final Runnable listener)
	{
		requestedNameListener = listener;
	}
	
	@Override
	public final boolean isComponentSelectable()
	{
		return true;
	}

	public final void setTitle(final String value)
	{
		title = value;
	}
	
	@Override
	public final String getTitle()
	{
		return title;
	}
	
	@Override
	public final String getDescription()
	{
		return description;
	}
	
	public final void setDescription(final String value)
	{
		description = value;
	}
	
	public final PropCnr getVSParent()
	{
		return vsParent;
	}
	
	public final void setVSParent(final PropCnr vsParent)
	{
		this.vsParent = vsParent;
	}
	
	/**
	 * Notifies the registered listener after storing the name, so it observes the new value.
	 */
	@Override
	public final void setRequestedName(final String name)
	{
		requestedName = name;
		if (requestedNameListener != null)
			requestedNameListener.run();
	}
	
	@Override
	public final String getRequestedName()
	{
		return requestedName;
	}
	
	@Override
	public final EditorVirtualSpace getVirtualSpace()
	{
		return virtualSpace;
	}
	
	@Override
	public final Value.Type getValueType()
	{
		return valueType;
	}
	
	@Override
	public final void setValueType(final Value.Type valueType)
	{
		this.valueType = valueType;
	}
	
	@Override
	public final boolean isChooseTypeAllowed()
	{
		return chooseTypeAllowed;
	}

	@Override
	public final Boolean isNullAllowed()
	{
		return nullAllowed;
	}

	@Override
	public final void setNullAllowed(final boolean allowed)
	{
		this.nullAllowed = allowed;
	}
	
	@Override
	public final boolean doCreateDefaultValue()
	{
		return doCreateDefault;
	}

	@Override
	public final VSReferenceOwnerData<VSTable, VSTableReference> getTableOwner()
	{
		return tableOwner;
	}
	
	@Override
	public final IPropUndoRedo getUndoRedo()
	{
		return undoRedo;
	}
	
	/**
	 * Falls back to the subclass default name when none was requested, then asks the parent for a
	 * unique atom. If "Price" is already taken in the parent, the component gets the atom the
	 * parent derives instead, and the component is added through the given operation.
	 */
	public final VSTYPE createVSComponent(final ComplexOperation op)
	{
		final PropCnr vsParent = getVSParent();
		String name = requestedName;
		if (name == null)
			name = getDefaultName();

        createdComponent = doCreate(vsParent.createUniqueAtom(name),vsParent, op);

		return createdComponent;
	}

	public abstract String getDefaultName();

	public abstract void onWizard(AddUICompWizard addUICompWizard);

	abstract protected VSTYPE doCreate(Atom name, PropCnr propCnr, ComplexOperation op);

	/**
	 * Attaches a reference to the created component; returns whether it did.
	 */
	abstract public boolean assignReference();
}
