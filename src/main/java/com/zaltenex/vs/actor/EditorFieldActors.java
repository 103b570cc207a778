/*
 * Editor-side container of field actors that admits only EditorFieldActor children and keeps a
 * designer prop of its own, rebuilt on clone. As a back-reference provider it uses its parent as
 * the base Java reference, and it accepts an OnVSField or OnVSFieldStatic annotation only when a
 * child method reference names the annotated method; otherwise it returns an error message built
 * from the parent's reference prop name.
 */
package com.zaltenex.vs.actor;

import com.zaltenex.java.prop.EditorMethodReference2;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.actor.FieldActors;

public class EditorFieldActors extends FieldActors implements IPropDesigner, IBackReferenceProvider
{
	private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);

	public EditorFieldActors()
	{
	}

	public EditorFieldActors(Atom creator)
	{
		super(creator);
	}

	@Override
	public VirtualSpaceDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EditorFieldActors clone() throws CloneNotSupportedException
	{
		EditorFieldActors clone = (EditorFieldActors) super.clone();
		// super.clone copies the designer reference, so the copy gets a new designer bound to
		// itself.
		clone.designer = new VirtualSpaceDesignerProp(clone);
		return clone;
	}

	//
	// Child types
	//

	private static final Class<?>[] possibleChildClasses = new Class[] { EditorFieldActor.class };

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildClasses;
	}

	//
	// IBackReferenceProvider
	//

	@Override
	public PropCnr getBaseJavaReference()
	{
		return getParent();
	}

	@Override
	public String isBackReferenceValid(AnnotationType requestedType, String methodName, boolean throwException)
	{
		// Both the instance and the static field annotation are checked the same way; other types
		// go straight to the error.
		if (requestedType == AnnotationType.OnVSField || requestedType == AnnotationType.OnVSFieldStatic)
		{
			for (GProp gprop : getProps())
			{
				// Matches any EditorMethodReference2 child, which includes the EditorFieldActor
				// children this container allows.
				if (gprop instanceof EditorMethodReference2 mRef)
				{
					// methodName is the receiver of equals, so a child whose method name is null
					// simply does not match; e.g. methodName "validate" is valid only if some
					// child returns exactly "validate".
					if (methodName.equals(mRef.getMethodName())) return null; // Valid
				}
			}
		}
		// A non-null result means no child uses the method, so the back-reference is invalid.
		return "VSField '" + getParent().getReferencePropName() + "' does not have a validator using the method '"
				+ methodName + "'";
	}
}
