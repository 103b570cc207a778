/*
 * Lets the editor configure an action actor that sets a VirtualSpace target field to a fixed
 * value. The shared provider builds a new actor for an EditorVSAction, the actor creates Settings
 * tagged with Atom.SETTINGS, and Settings supplies the designer prop, icon, summary text and
 * verification results. Verification warns when the target field reference or the value is
 * missing. It also warns when the referenced field declares a value type that differs from the
 * value's type. Setup gives the editor its fixed list of property names.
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
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.actor.SetTargetFieldValue;

import org.eclipse.swt.graphics.Image;

/**
 * SetTargetFieldValue implementation.
 */
public class EditorSetTargetFieldValue extends SetTargetFieldValue implements
		IEditorActionActor<SetTargetFieldValue.Settings, EditorSetTargetFieldValue.Settings> {

	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = new IEditorActionActorProvider() {
		@Override
		public IEditorActionActor<?, ?> createEditorActionActor(EditorVSAction action) {
			return new EditorSetTargetFieldValue(action);
		}
	};

	public EditorSetTargetFieldValue(EditorVSAction action) {
		super(action, null);
	}

	@Override
	public EditorSetTargetFieldValue.Settings createSettings() {
		return new EditorSetTargetFieldValue.Settings(Atom.SETTINGS);
	}

	@Override
	public Image getImage() {
		return ApplicationUI.getInstance().getImage("set_target_value.png");
	}

	public static class Settings extends SetTargetFieldValue.Settings implements IEditorActionActorSettings {
		/**
		 * Each Settings owns a designer prop bound to itself, which is why clone builds a fresh
		 * one instead of keeping this one.
		 */
		private ActionActorDesignerProp designer = new ActionActorDesignerProp(this, Activator.setupVS);

		public Settings() {
		}

		public Settings(Atom typeAtom) {
			super(typeAtom);
		}

		@Override
		public ActionActorDesignerProp getDesigner() {
			return designer;
		}

		@Override
		public EditorSetTargetFieldValue.Settings clone() {
			EditorSetTargetFieldValue.Settings x = (EditorSetTargetFieldValue.Settings) super.clone();
			// Rebinds the designer to the copy, so the clone never keeps a designer that was
			// created for the original instance.
			x.designer = new ActionActorDesignerProp(x, Activator.setupVS);
			return x;
		}

		@Override
		public Image getActorImage() {
			return ApplicationUI.getInstance().getImage("set_target_value.png");
		}

		@Override
		public String getDetails() {
			VSFieldReference targetField = getTargetFieldReference();
			Value value = getValueToSet();
			// With no target reference and no value this yields "targetField(?) value = (?)", so
			// incomplete settings still give a readable summary.
			return "" + (targetField != null ? targetField.getReference() : "targetField(?)") +
					" value = " + (value != null ? value.toStringWithType() : "(?)");
		}

		@Override
		public boolean verify(PropVerification verification) {
			// Only a failing base verification makes this return false; the checks below just add
			// warnings.
			if (!super.verify(verification))
				return false;

			VSFieldReference vsf = getTargetFieldReference();
			if (vsf == null) {
				verification.add(new PropVerificationError(
						this, "targetField",
						PropVerificationError.Severity.WARNING,
						"Target field", "Missing value"));
			}

			// Reads the raw "setValue" prop instead of getValueToSet so that a warning about its
			// content can be attached to that prop.
			ValueProp vp = getProp("setValue", ValueProp.class);
			if (vp == null) {
				verification.add(new PropVerificationError(
						this, "setValue",
						PropVerificationError.Severity.WARNING,
						"Value", "Missing value"));
			} else {

				Value value = vp.getPropValue();
				// The prop exists but holds nothing, so the warning is attached to the ValueProp
				// itself under key "v".
				if (value == null) {
					verification.add(new PropVerificationError(
							"v",
							PropVerificationError.Severity.WARNING,
							"Value", (GProp) vp, "Missing value"));

				} else if (vsf != null) {
					// Type matching runs only when the reference resolves to a field that declares
					// a type; an unresolved field or an untyped one skips the check.
					VSField field = vsf.getVSTarget();
					if (field != null) {
						Value.Type naturalType = field.getValueType();
						if (naturalType != null && naturalType != value.type) {
							verification.add(new PropVerificationError(
									"v",
									PropVerificationError.Severity.WARNING,
									"Value", (GProp) vp, "Value type different, must be " + naturalType));
						}
					}
				}
			}

			// Warnings were only added to the verification, so the settings still count as
			// verified.
			return true;
		}
	}

	public static class Setup implements IPropCnrEditorProperties {
		final private static Object propertyNames[] = new Object[] {
				"$descr",
				"targetField=targetFieldV",
				"setValue",
		};

		/**
		 * Built once and shared, since getEditProperties returns the same object for any
		 * container.
		 */
		final private static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
				Activator.setupVS,
				propertyNames);

		@Override
		public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
			return editProperties;
		}
	}
}
