/*
 * Lets the editor configure an action actor that transports a value from a source VirtualSpace
 * field to a target field. A shared provider creates the actor, the actor creates Settings tagged
 * with Atom.SETTINGS, and Settings gives the designer prop, icon, summary and verification.
 * Verification warns when either reference is missing and reports an error when both resolve to
 * the same field. For two distinct resolved fields it also checks null handling. When value
 * conversion is off, it compares the raw value types of the two fields. Setup holds the fixed
 * property list shown by the editor.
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
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.actor.TransportField;

import org.eclipse.swt.graphics.Image;

/**
 * TransportField implementation.
 */
public class EditorTransportField extends TransportField implements
		IEditorActionActor<TransportField.Settings, EditorTransportField.Settings> {

	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = new IEditorActionActorProvider() {
		@Override
		public IEditorActionActor<?, ?> createEditorActionActor(EditorVSAction action) {
			return new EditorTransportField(action);
		}
	};

	public EditorTransportField(EditorVSAction action) {
		super(action, null);
	}

	@Override
	public EditorTransportField.Settings createSettings() {
		return new EditorTransportField.Settings(Atom.SETTINGS);
	}

	@Override
	public Image getImage() {
		return ApplicationUI.getInstance().getImage("transport_field.gif");
	}

	public static class Settings extends TransportField.Settings implements IEditorActionActorSettings {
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
		public EditorTransportField.Settings clone() {
			EditorTransportField.Settings x = (EditorTransportField.Settings) super.clone();
			// Gives the copy its own designer bound to the copy rather than to the original
			// Settings.
			x.designer = new ActionActorDesignerProp(x, Activator.setupVS);
			return x;
		}

		@Override
		public Image getActorImage() {
			return ApplicationUI.getInstance().getImage("transport_field.gif");
		}

		@Override
		public String getDetails() {
			VSFieldReference source = getSourceFieldReference();
			VSFieldReference target = getTargetFieldReference();
			// For a source "a" and no target this returns "a -> targetField(?)".
			return "" + (source != null ? source.getReference() : "sourceField(?)") +
					" -> " + (target != null ? target.getReference() : "targetField(?)");
		}

		@Override
		public boolean verify(PropVerification verification) {
			if (!super.verify(verification))
				return false;

			VSFieldReference source = getSourceFieldReference();
			VSFieldReference target = getTargetFieldReference();
			// The two missing-reference checks are independent, so with both missing two warnings
			// are added.
			if (source == null) {
				verification.add(new PropVerificationError(
						this, "sourceField",
						PropVerificationError.Severity.WARNING,
						"Source field", "Missing value"));
			}
			if (target == null) {
				verification.add(new PropVerificationError(
						this, "targetField",
						PropVerificationError.Severity.WARNING,
						"Target field", "Missing value"));
			}

			if (source != null && target != null) {

				VSField src = source.getVSTarget();
				VSField dst = target.getVSTarget();
				// Identity comparison of the resolved fields; the src null guard keeps two
				// unresolved references from counting as the same field.
				if (src != null && src == dst) {
					// The error is added once for each of the two props, so both fields show it in
					// the editor.
					verification.add(new PropVerificationError(
							"s",
							PropVerificationError.Severity.ERROR,
							"Source field", (GProp) source, "Source and target fields must be different"));
					verification.add(new PropVerificationError(
							"t",
							PropVerificationError.Severity.ERROR,
							"Target field", (GProp) target, "Source and target fields must be different"));

				} else if (src != null && dst != null) {

					// A nullable source can deliver null, which a target that forbids null would
					// not accept; the reverse case raises nothing.
					if (src.isNullAllowed() && !dst.isNullAllowed()) {
						verification.add(new PropVerificationError(
								"n.t",
								PropVerificationError.Severity.WARNING,
								"Target value", (GProp) target, "Target value does not allow null as source value does"));
					}

					// A type mismatch is reported only while conversion is disabled, and only when
					// both fields currently have a raw value to compare.
					if (!isValueConversionEnabled()) {
						Value srcv = src.getRawValue();
						Value dstv = dst.getRawValue();
						if (srcv != null && dstv != null && srcv.type != dstv.type) {
							BoolProp vcf = getProp("valueConv", BoolProp.class);
							String warn = "Source and target VS fields are of different types: " +
									srcv.type + " != " + dstv.type;
							// Without a valueConv prop the warning is tied to the settings under
							// that property name; otherwise it is tied to the prop itself.
							if (vcf == null) {
								verification.add(new PropVerificationError(
										this, "valueConv",
										PropVerificationError.Severity.WARNING,
										"Value conversion", warn));
							} else {
								verification.add(new PropVerificationError(
										"s.t",
										PropVerificationError.Severity.WARNING,
										"Value conversion", (GProp) vcf, warn));
							}
						}
					}
				}
			}

			// Errors and warnings are left in the verification; the return value reflects only the
			// base check.
			return true;
		}
	}

	public static class Setup implements IPropCnrEditorProperties {
		final private static Object propertyNames[] = new Object[] {
				"$descr",
				"sourceField",
				"targetField",
				"valueConv",
		};

		/**
		 * One shared instance, returned for every container passed to getEditProperties.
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
