/*
 * Editor-side method reference that acts as a field actor: it keeps its own designer prop, rebuilt
 * on clone, and reports OnVSField as the annotation required on instance methods and
 * OnVSFieldStatic as the one required on static methods.
 */
package com.zaltenex.vs.actor;

import com.zaltenex.java.prop.EditorMethodReference2;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.api.vs.OnVSField;
import com.galvedor.api.vs.OnVSFieldStatic;
import com.galvedor.prop.Atom;

public class EditorFieldActor extends EditorMethodReference2 implements IPropDesigner
{
	private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);

	public EditorFieldActor()
	{
	}

	public EditorFieldActor(Atom creator)
	{
		super(creator);
	}

	public EditorFieldActor(Atom creator, String name)
	{
		super(creator, name);
	}

	@Override
	public VirtualSpaceDesignerProp getDesigner()
	{
		return designer;
	}


	@Override
	public EditorFieldActor clone()
	{
		EditorFieldActor clone = (EditorFieldActor) super.clone();
		// Rebinds the copied designer field, which super.clone leaves pointing at the original's
		// designer.
		clone.designer = new VirtualSpaceDesignerProp(clone);
		return clone;
	}

	//
	// Abstract
	//

	@Override
	public String getRequiredNonStaticAnnotation()
	{
		// The fully qualified class name is returned, so the annotation is identified by string
		// rather than by Class object.
		return OnVSField.class.getName();
	}

	@Override
	public String getRequiredStaticAnnotation()
	{
		return OnVSFieldStatic.class.getName();
	}
}
