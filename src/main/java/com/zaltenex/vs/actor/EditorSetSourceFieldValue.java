/*
 * Editor binding for the actor that sets a value on a source field. The provider constant creates
 * the actor from an EditorVSAction, createSettings returns the editor Settings subclass, and both
 * show the set_source_value.png image. Setup lists the description, source field and value
 * descriptors for the property editor. Settings keeps an ActionActorDesignerProp tied to
 * Activator.setupVS, rebuilt on clone, summarizes itself as field and value, and its verify warns
 * about a missing field, a missing value or a value whose type differs from the field's type.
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
import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.actor.SetSourceFieldValue;

import org.eclipse.swt.graphics.Image;

public class EditorSetSourceFieldValue extends SetSourceFieldValue
		implements IEditorActionActor<SetSourceFieldValue.Settings, EditorSetSourceFieldValue.Settings>
{
	/**
	 * The action passed in becomes the parent of the new actor.
	 */
	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = editorAction -> new EditorSetSourceFieldValue(
			editorAction);

	public EditorSetSourceFieldValue(EditorVSAction parent)
	{
		super(parent, null);
	}

	@Override
	public EditorSetSourceFieldValue.Settings createSettings()
	{
		// Atom.SETTINGS is the creator atom of the new settings.
		return new EditorSetSourceFieldValue.Settings(Atom.SETTINGS);
	}

	@Override
	public Image getImage()
	{
		return ApplicationUI.getInstance().getImage("set_source_value.png");
	}

	//
	// Inner types
	//

	static public class Setup implements IPropCnrEditorProperties
	{
		private static final Object[] descriptors = { "$descr", "sourceField=sourceFieldV", "setValue", };

		/**
		 * One instance per class, returned for every container since forCnr is ignored.
		 */
		private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS,
				descriptors);

		public PropCnrEditorProperties getEditProperties(PropCnr forCnr)
		{
			return editProperties;
		}
	}

	static public class Settings extends SetSourceFieldValue.Settings implements IEditorActionActorSettings
	{
		/**
		 * Each settings instance owns its designer, tied to Activator.setupVS.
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
		public EditorSetSourceFieldValue.Settings clone()
		{
			EditorSetSourceFieldValue.Settings clone = (EditorSetSourceFieldValue.Settings) super.clone();
			// super.clone copies the designer reference, so the copy gets its own designer.
			clone.designer = new ActionActorDesignerProp(clone, Activator.setupVS);
			return clone;
		}

		@Override
		public Image getActorImage()
		{
			return ApplicationUI.getInstance().getImage("set_source_value.png");
		}

		@Override
		public String getDetails()
		{
			VSFieldReference ref = getSourceFieldReference();
			Value v = getValueToSet();
			// Each missing part gets a placeholder, e.g. no field and no value gives
			// "sourceField(?) value = (?)", while a field "a.b" with a value gives "a.b value = "
			// followed by the value's typed text.
			return (ref != null ? ref.getReference() : "sourceField(?)") + " value = "
					+ (v != null ? v.toStringWithType() : "(?)");
		}

		@Override
		public boolean verify(PropVerification verification)
		{
			// If the superclass check fails, false is returned before any of the checks below run.
			if (!super.verify(verification)) return false;

			VSFieldReference ref = getSourceFieldReference();
			if (ref == null)
			{
				// A missing field reference is only warned about; the value checks still run, but
				// the type check is skipped.
				verification.add(new PropVerificationError(this, "sourceField", Severity.WARNING, "Source field",
						"Missing value"));
			}
			ValueProp prop = getProp("setValue", ValueProp.class);
			if (prop == null)
			{
				// No "setValue" prop: the warning goes on these settings under that property name.
				verification.add(new PropVerificationError(this, "setValue", Severity.WARNING, "Value", "Missing value"));
			}
			else
			{
				Value v = prop.getPropValue();
				if (v == null)
				{
					// The prop exists but holds no value, so the warning is attached to the prop
					// under "v".
					verification.add(new PropVerificationError("v", Severity.WARNING, "Value", prop, "Missing value"));
				}
				else if (ref != null)
				{
					// Verify type
					VSField field = ref.getVSTarget();
					if (field != null)
					{
						Value.Type type = field.getValueType();
						// Types are compared by identity and only when the field reports a type,
						// e.g. a field of type A holding a value of type B gives "Value type
						// different, must be A".
						if (type != null && type != v.type)
						{
							verification.add(new PropVerificationError("v", Severity.WARNING, "Value", prop,
									"Value type different, must be " + type));
						}
					}
				}
			}

			// Once the superclass check passes the result is always true; problems are reported
			// only as warnings.
			return true;
		}

	}
}
