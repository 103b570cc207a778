/*
 * Links a VSAction to an owner property container by storing a VSActionReference under a given
 * property name. isOperationEnabled is the check meant to run before executeOperation. It refuses
 * an owner whose existing reference under that name lies in a different VirtualSpace, and it flags
 * a link to the same action as already done. executeOperation then records the change through the
 * ComplexOperation, either rewriting the value of an existing reference or adding a new one.
 */
package com.zaltenex.link.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StyledString;

public class LopVSAction implements ILinkOperation
{	// members
	private final Atom propName;
	private final PropCnr owner;
	private final VSAction action;
	
	public LopVSAction(VSAction action, PropCnr owner, Atom propName)
	{
		this.propName = propName;
		this.owner = owner;
		this.action = action;
		// The owner is typed only as PropCnr, so its listener role is checked by this assert
		// alone, and only when assertions are enabled.
		assert owner instanceof IVSActionListener;
	}

	@Override
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent)
	{
		final StyledString label = new StyledString("Link to VSAction ");
		label.append(action.getReferencePropName(), StyledString.COUNTER_STYLER);
		label.append(" to ");
		label.append(owner.getReferencePropName(), StyledString.QUALIFIER_STYLER);
		return new ItemNavigatorPresentation(label, ApplicationUI.getInstance().imageVSAction, parent);
	}

	@Override
	public IStatus isOperationEnabled()
	{
		VSReference ref;
		if ((ref = owner.getVSReference(propName)) != null)
		{	// check if this owner is in the same scope
			VirtualSpace vs;
			// A reference with no VirtualSpace passes; only a non-null space that is not the
			// action's own is an error.
			if ((vs = ref.getVirtualSpace()) != null && vs != action.getVirtualSpace())
				return Activator.createErrorStatus("Different VirtualSpace scope");
		}
		VSActionReference vsRef;
		if ((vsRef = owner.getProp(propName, VSActionReference.class)) != null)
		{	// check if already link to the same action
			// This is an identity comparison: a reference resolving to this same action object
			// gives an info status rather than OK, so the link is reported as existing.
			if (vsRef.getVSTarget() == action)
				return Activator.createInfoStatus("VSAction is already linked");
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus executeOperation(ComplexOperation co)
	{
		// The stored value is the action's name relative to its own VirtualSpace, not its
		// reference name.
		String relativeName = action.getRelativePropName(action.getVirtualSpace());
		// check if already a reference
		VSActionReference vsRef;
		if ((vsRef = owner.getProp(propName, VSActionReference.class)) != null)
		{	// update reference
			co.setPropValue(vsRef, relativeName);
			return Activator.createInfoStatus("Updated " + action.getReferencePropName() + " VSAction reference to " + relativeName);
		}
		// add reference
		co.addProp(owner, new VSActionReference(propName, relativeName));
		return Activator.createInfoStatus("Added " + action.getReferencePropName() + " VSAction reference to " + relativeName);
	}
	
	@Override
	public boolean equalsOp(ILinkOperation op)
	{
		if (op instanceof LopVSAction)
		{	// check for the same link
			LopVSAction other = (LopVSAction)op;
			// Owner and action must be the same objects, while property names only need to be
			// equal, so two separately built atoms with the same name still match.
			if (this.owner == other.owner && this.action == other.action 
				&& this.propName.equals(other.propName))
				return true;
		}
		return false;
	}
}
