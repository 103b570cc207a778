/*
 * Links a VSComponent to an owner property container by storing a VSComponentReference under a
 * given property name. The owner must also act as an IVSComponentReferenceProvider, which decides
 * in isOperationEnabled whether this component may be referenced under that name. The enablement
 * check runs in order: VirtualSpace scope, then component validity, then whether the same
 * component is already linked. executeOperation records the link through the ComplexOperation by
 * rewriting an existing reference's value or adding a new one.
 */
package com.zaltenex.link.vs;

import com.zaltenex.Activator;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponentReferenceProvider;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StyledString;

public class LopVSComponent implements ILinkOperation
{	// members
	private final VSComponent component;
	private final Atom propName;
	private final PropCnr owner;
	
	public LopVSComponent(VSComponent component, PropCnr owner, Atom propName)
	{
		this.propName = propName;
		this.owner = owner;
		this.component = component;
		// isOperationEnabled casts owner to this type, so callers must pass a provider; the assert
		// enforces that only when assertions are enabled.
		assert owner instanceof IVSComponentReferenceProvider;
	}

	@Override
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent)
	{
		// Both the descriptive type in the label and the node image come from the component's
		// designer, so the component must also be an IPropDesigner.
		DesignerProp designer = ((IPropDesigner)component).getDesigner();
		final StyledString label = new StyledString("Link " + designer.getCNDescriptionType() + " ");
		label.append(component.getReferencePropName(), StyledString.COUNTER_STYLER);
		label.append(" to ");
		label.append(owner.getReferencePropName(), StyledString.QUALIFIER_STYLER);
		return new ItemNavigatorPresentation(label, designer.getCNImage(0), parent);
	}

	@Override
	public IStatus isOperationEnabled()
	{
		VSReference ref;
		if ((ref = owner.getVSReference(propName)) != null)
		{	// check if this owner is in the same scope
			VirtualSpace vs;
			// Scope is tested first, so a component from another VirtualSpace is rejected before
			// the provider is asked about its type; a reference with no space passes.
			if ((vs = ref.getVirtualSpace()) != null && vs != component.getVirtualSpace())
				return Activator.createErrorStatus("Different VirtualSpace scope");
		}
		// check if the component type is accepted by the owner
		IVSComponentReferenceProvider provider = (IVSComponentReferenceProvider)owner;
		if (!provider.isVSComponentReferenceValid(propName, component))
			return Activator.createErrorStatus("VS component type is not valid");
		VSComponentReference vsRef;
		if ((vsRef = owner.getProp(propName, VSComponentReference.class)) != null)
		{	// check if already link to the same component
			if (vsRef.getVSTarget() == component)
				return Activator.createInfoStatus("VSComponent is already linked");
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus executeOperation(ComplexOperation co)
	{
		String relativeName = component.getRelativePropName(component.getVirtualSpace());
		// check if already a reference
		VSComponentReference vsRef;
		// Reusing an existing VSComponentReference under propName keeps one reference per name
		// instead of adding a second.
		if ((vsRef = owner.getProp(propName, VSComponentReference.class)) != null)
		{	// update reference
			co.setPropValue(vsRef, relativeName);
			return Activator.createInfoStatus("Updated " + component.getReferencePropName() + " VSComponent reference to " + relativeName);
		}
		// add reference
		vsRef = new VSComponentReference(propName, relativeName);
		co.addProp(owner, vsRef);
		return Activator.createInfoStatus("Added " + component.getReferencePropName() + " VSComponent reference to " + relativeName);
	}
	
	@Override
	public boolean equalsOp(ILinkOperation op)
	{
		if (op instanceof LopVSComponent)
		{	// check for the same link
			LopVSComponent other = (LopVSComponent)op;
			// Matches only when owner and component are the same objects and the property names
			// are equal.
			if (this.owner == other.owner && this.component == other.component 
				&& this.propName.equals(other.propName))
				return true;
		}
		return false;
	}
}
