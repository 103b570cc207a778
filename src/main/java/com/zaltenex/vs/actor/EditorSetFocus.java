/*
 * Editor binding for the set-focus action actor. The provider constant creates it from an
 * EditorVSAction, createSettings returns the editor Settings subclass, and actor and settings
 * share the set_focus.gif image. Setup exposes "$descr" and "targetFocus" to the property editor.
 * Settings keeps an ActionActorDesignerProp tied to Activator.setupVS, rebuilt on clone; it shows
 * the target focus reference string as details and, once the superclass checks pass, adds warnings
 * when that target is missing or empty.
 */
package com.zaltenex.vs.actor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.actionactor.ActionActorDesignerProp;
import com.zaltenex.actionactor.IEditorActionActor;
import com.zaltenex.actionactor.IEditorActionActorProvider;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.actor.SetFocus;

import org.eclipse.swt.graphics.Image;

public class EditorSetFocus extends SetFocus
		implements IEditorActionActor<SetFocus.Settings, EditorSetFocus.Settings>
{
	/**
	 * The action given to the provider becomes the new actor's parent.
	 */
	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = editorAction -> new EditorSetFocus(
			editorAction);

	public EditorSetFocus(EditorVSAction parent)
	{
		super(parent, null);
	}

	@Override
	public EditorSetFocus.Settings createSettings()
	{
		// Settings are created with Atom.SETTINGS as creator atom.
		return new EditorSetFocus.Settings(Atom.SETTINGS);
	}

	@Override
	public Image getImage()
	{
		return ApplicationUI.getInstance().getImage("set_focus.gif");
	}

	//
	// Inner types
	//

	static public class Setup implements IPropCnrEditorProperties
	{
		private static final Object[] descriptors = { "$descr", "targetFocus" };
		/**
		 * Created once and returned for every container, whatever forCnr is.
		 */
		private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS,
				descriptors);

		public PropCnrEditorProperties getEditProperties(PropCnr forCnr)
		{
			return editProperties;
		}
	}

	static public class Settings extends SetFocus.Settings implements IEditorActionActorSettings
	{
		/**
		 * Per-instance designer tied to Activator.setupVS; clone replaces it.
		 */
		private ActionActorDesignerProp designer = new ActionActorDesignerProp(this, Activator.setupVS);

		public Settings()
		{
		}

		public Settings(Atom creator)
		{
			super(creator);
		}

		@Override
		public ActionActorDesignerProp getDesigner()
		{
			return designer;
		}

		@Override
		public EditorSetFocus.Settings clone()
		{
			EditorSetFocus.Settings clone = (EditorSetFocus.Settings) super.clone();
			// Rebinds the designer, which super.clone would otherwise share with the original.
			clone.designer = new ActionActorDesignerProp(clone, Activator.setupVS);
			return clone;
		}

		@Override
		public Image getActorImage()
		{
			return ApplicationUI.getInstance().getImage("set_focus.gif");
		}

		@Override
		public String getDetails()
		{
			VSFocusReference reference = getTargetFocusReference();
			// Without a reference the placeholder "targetFocus(?)" is shown instead.
			return reference != null ? reference.getReference() : "targetFocus(?)";
		}

		@Override
		public boolean verify(PropVerification verification)
		{
			// A failing superclass check ends verification at once with false, and none of the
			// warnings below are added.
			if (!super.verify(verification)) return false;
			VSFocusReference reference = getTargetFocusReference();
			if (reference == null)
			{
				// No reference at all: the warning is attached to these settings under the
				// "targetFocus" property.
				verification.add(new PropVerificationError(this, "targetFocus", Severity.WARNING, "Target focus",
						"Missing value"));
			}
			else
			{
				String referenceString = reference.getReference();
				if (referenceString == null || referenceString.isEmpty())
				{
					// A reference whose string is null or "" gets its warning attached to the
					// reference object itself under "ref", so the editor can point at that prop
					// rather than at the settings.
					verification.add(
							new PropVerificationError("ref", Severity.WARNING, "Target focus", reference, "Missing value"));
				}
			}

			// Past the superclass check the result is always true; missing values only add
			// warnings.
			return true;
		}

	}

}
