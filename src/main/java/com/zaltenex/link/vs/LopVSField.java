/*
 * Links a VSField to an owner property container by storing a VSFieldReference under a given
 * property name. isOperationEnabled refuses the link when the owner's existing reference under
 * that name belongs to another VirtualSpace, and it reports the link as already done when that
 * reference targets this same field. executeOperation then rewrites that reference's value or adds
 * a new one through the ComplexOperation. equalsOp matches operations by owner and field identity
 * plus an equal property name.
 */
package com.zaltenex.link.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StyledString;

public class LopVSField implements ILinkOperation
{	// members
	private final Atom propName;
	private final PropCnr owner;
	private final VSField field;
	
	public LopVSField(VSField field, PropCnr owner, Atom propName)
	{
		this.propName = propName;
		this.owner = owner;
		this.field = field;
		assert owner instanceof IVSFieldListener;
	}

	@Override
	public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent)
	{
		final StyledString label = new StyledString("Link to VSField ");
		label.append(field.getReferencePropName(), StyledString.COUNTER_STYLER);
		label.append(" to ");
		label.append(owner.getReferencePropName(), StyledString.QUALIFIER_STYLER);
		return new ItemNavigatorPresentation(label, ApplicationUI.getInstance().imageVSField, parent);
	}

	@Override
	public IStatus isOperationEnabled()
	{
		VSReference ref;
		if ((ref = owner.getVSReference(propName)) != null)
		{	// check if this owner is in the same scope
			VirtualSpace vs;
			// Only a non-null space that differs from the field's own fails; an owner reference
			// with no space is accepted.
			if ((vs = ref.getVirtualSpace()) != null && vs != field.getVirtualSpace())
				return Activator.createErrorStatus("Different VirtualSpace scope");
		}
		VSFieldReference vsRef;
		if ((vsRef = owner.getProp(propName, VSFieldReference.class)) != null)
		{	// check if already link to the same field
			// Returns an info status rather than an error, so an existing link is reported without
			// being treated as a failure.
			if (vsRef.getVSTarget() == field)
				return Activator.createInfoStatus("VSField is already linked");
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus executeOperation(ComplexOperation co)
	{
		// The value written is the field's name relative to its own VirtualSpace, and the same
		// value is used both when updating and when adding.
		String relativeName = field.getRelativePropName(field.getVirtualSpace());
		// check if already a reference
		VSFieldReference vsRef;
		// When a reference already exists, its value is replaced in place and the method returns
		// before any new property is added.
		if ((vsRef = owner.getProp(propName, VSFieldReference.class)) != null)
		{	// update reference
			co.setPropValue(vsRef, relativeName);
			return Activator.createInfoStatus("Updated " + field.getReferencePropName() + " VSField reference to " + relativeName);
		}
		// add reference
		co.addProp(owner, new VSFieldReference(propName, relativeName));
		return Activator.createInfoStatus("Added " + field.getReferencePropName() + " VSField reference to " + relativeName);
	}
	
	@Override
	public boolean equalsOp(ILinkOperation op)
	{
		if (op instanceof LopVSField)
		{	// check for the same link
			LopVSField other = (LopVSField)op;
			if (this.owner == other.owner && this.field == other.field 
				&& this.propName.equals(other.propName))
				return true;
		}
		return false;
	}
}
