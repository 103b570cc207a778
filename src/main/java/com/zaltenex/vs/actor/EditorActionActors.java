/*
 * Editor-side container of action actors for a virtual space, holding only AbstractSettings
 * children and a designer prop of its own that clone rebuilds for the copy. A static block defers
 * registration of Move Up and Move Down context menu items for IActionActor props until startup
 * callbacks run. As a back-reference provider it uses its parent as the base Java reference, and
 * it accepts a JavaActionActor annotation only when some child Java action actor settings names
 * the annotated class.
 */
package com.zaltenex.vs.actor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.actionactor.EditorJavaActionActor;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.actor.ActionActors;

public class EditorActionActors extends ActionActors implements IPropDesigner, IBackReferenceProvider
{
	/**
	 * Each instance gets a designer bound to itself; clone replaces it so a copy never keeps the
	 * original's designer.
	 */
	private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);
	static
	{
		// Runs once when the class loads, but the menu items are only built when startup callbacks
		// fire; the separator goes before Move Up so both items sit as a group.
		Startup.callOnStart(() -> {
			ImageRegistry imageReg = ImageRegistry.getInstance();
			ContextMenuItem cmi = new ContextMenuItem("Move Up", "U", imageReg.get("move_up.gif"),
					DesignerProp.moveUpProperty);
			cmi.setSeparatorBefore();
			DesignerProp.addCommandContributionItem(cmi, IActionActor.class);
			DesignerProp.addCommandContributionItem(
					new ContextMenuItem("Move Down", "D", imageReg.get("move_down.gif"), DesignerProp.moveDownProperty),
					IActionActor.class);
		});
	}

	public EditorActionActors()
	{
	}

	public EditorActionActors(Atom creator)
	{
		super(creator);
	}

	@Override
	public VirtualSpaceDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public EditorActionActors clone()
	{
		// super.clone leaves the designer field pointing at the original's designer, so the next
		// line rebinds it to the copy.
		EditorActionActors clone = (EditorActionActors) super.clone();
		clone.designer = new VirtualSpaceDesignerProp(clone);
		return clone;
	}

	//
	// Child types
	//

	private static final Class<?>[] possibleChildClasses = new Class[] { AbstractSettings.class };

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
	public String isBackReferenceValid(AnnotationType requestedType, String className, boolean throwException)
	{
		// Any other annotation type skips the scan and always gets the error message.
		if (requestedType == AnnotationType.JavaActionActor)
		{
			for (GProp gprop : getProps())
			{
				if (gprop instanceof EditorJavaActionActor.Settings settings)
				{
					ClassReference classRef = settings.getClassReference();
					// null means valid; the match needs exact string equality, e.g. className
					// "a.B" matches a class reference string "a.B" but not "a.b", and settings
					// without a class reference are skipped.
					if (classRef != null && classRef.getString().equals(className)) return null; // Valid
				}
			}
		}
		// A non-null string marks the back-reference invalid; this is also the result when there
		// are no matching children or no children at all.
		return "Annotation '@" + requestedType + "' references '" + getParent().getReferencePropName()
				+ "' but that reference does not have a back-reference to this annotated class '" + className + "'";
	}
}
