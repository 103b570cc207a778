/*
 * Editor-side checkbox component: it extends UICheckBox and adds a per-instance designer, an image
 * preview prop, editor styles, a creator, link hooks, sample text and verification. When props are
 * built, addPredefinedProps creates the styles and preview props; when they already exist,
 * getPredefinedProps looks the preview up instead. verify checks the checked and unchecked values
 * only when a VSField is bound. onEventSelf pushes the field's current value through
 * onValueChanged again when a value setting changes. Transfer props reuse the entry list in
 * EUICheckBox0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.NameVSFieldCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UICheckBox;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUICheckBox extends UICheckBox 
implements IVSFieldLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUICheckBox> {

	/**
	 * Returned as the same array instance on every getSupportedStyles call, so callers share it.
	 */
	private static final String[] supportedStyleNames = {
		"*extends", "*margin", "*opacity"
	};

	/**
	 * Bound to this instance; clone replaces it so a copy gets a designer bound to the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp (this);

	/**
	 * Null until addPredefinedProps or getPredefinedProps has run; one of the two sets it.
	 */
	private ImagePreview imagePreview;
	
	/**
	 * Empty, so a checkbox accepts no child components.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {
	};
	
	/**
	 * Shared by getExtendsPossibleClasses and the filter built in getSelectPropViewerFilter, so
	 * both offer only EUICheckBox as an extends target.
	 */
	private static final Class<?>[] extendsClasses = new Class<?>[] {
		EUICheckBox.class
	};
	
	/**
	 * The four types match the four $On... entries in EUICheckBox0's property list.
	 */
	private static final AnnotationType methodReferenceTypes[] = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUISelection,
	};
	
	/**
	 * Default constructor.
	 */
	public EUICheckBox () {
	}

	/**
	 * Constructor with the property name atom.
	 * 
	 * @param nameAtom
	 */
	public EUICheckBox (Atom nameAtom) {
		super (nameAtom);
	}
	
	/**
	 * Called from addPredefinedProps; the result is stored in the inherited styles field.
	 */
	protected Styles createStyles () {
		return new EditorStyles (Atom.STYLES);
	}
	
	@Override
	protected void addPredefinedProps ()
	throws PropException {
		// Runs first so the inherited predefined props exist before styles and preview are added.
		super.addPredefinedProps();
		
		// The value returned by maybeAddProp, not the new object, is what the field keeps.
		styles = (Styles) maybeAddProp ((IGProp) createStyles());
		
		//
		// Inspector options
		//
		imagePreview = (ImagePreview) maybeAddProp ((IGProp) new ImagePreview (Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps () {
		super.getPredefinedProps();
		
		// Props already exist on this path, so the preview is found by its atom rather than
		// created.
		imagePreview = getProp (Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public Image getCNImage (boolean mobile) {
		// The mobile flag picks between two images held by the ApplicationUI singleton.
		return (mobile) ? ApplicationUI.getInstance().imageMUICheckBox : ApplicationUI.getInstance().imageUICheckBox;
	}
	
	@Override
	public String getCNDescriptionType () {
		return "Checkbox";
	}
	
	@Override
	public IUICompCreator<EUICheckBox> getCreator () {
		// A new creator on each call, given an image name and the Boolean value type.
		return new NameVSFieldCreator<> ("ui_checkbox.png", Value.Type.Boolean);
	}
	
	@Override
	public EUICheckBox clone () {
		EUICheckBox cnr = (EUICheckBox) super.clone();
			
		// A checkbox should have its own designer
		cnr.designer = new UICompDesignerProp (cnr);
		
		return cnr;
	}
	
	@Override
	public Class<?>[] getPossibleChildren () {
		return possibleChildren;
	}
	
	@Override
	public String getStylesName (EditorStyles editorStyles) {
		return "Checkbox styles";
	}
	
	@Override
	public String[] getSupportedStyles (EditorStyles editorStyles) {
		return supportedStyleNames;
	}
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}
	
	@Override
	public String getSelectPropDialogTitle () {
		return "Select Extends Checkbox";
	}
	
	@Override
	public ViewerFilter getSelectPropViewerFilter () {
		return new SelectPropViewerFilter (extendsClasses);
	}
	
	@Override
	public void initializeSampleData (int operation) {
		// Reuses an existing TEXT prop, or creates and adds one, before setting the sample text.
		KStringProp textProp = getProp (Atom.TEXT, KStringProp.class);
		
		if (textProp == null) {
			textProp = new KStringProp (Atom.TEXT);
			addProp2 ((IGProp) textProp);
		}
		
		// Any failure while setting the text is swallowed, so the added prop can remain without
		// the sample text.
		try {
			textProp.setHTMLString ("Check box");
		} catch (Exception e) {
			// Ignore
		}
	}
	
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes () {
		return methodReferenceTypes;
	}
	
	@Override
	public IStatus isLinkCapable (LinkData linkData) {
		// Both link methods delegate to the shared UI component link logic with the same LinkData.
		return isUIComponentLinkCapable (linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations (LinkData linkData) {
		return getUIComponentLinkOperations (linkData);
	}
	
	@Override
	public boolean verify (PropVerification verification) {
		// Returns false only when the inherited checks fail; every problem found below is recorded
		// in verification and the method still returns true.
		if (!super.verify (verification)) {
			return false;
		}
		
		String vsFieldName = getString (Atom.VSFIELD);
		// Only a checkbox with a VSField name gets the checked and unchecked value checks.
		if (vsFieldName != null) {
			ValueProp checkValueProp = (ValueProp) getProp ("checkedValue");
			ValueProp uncheckValueProp = (ValueProp) getProp ("uncheckedValue");
			if (checkValueProp != null && uncheckValueProp != null) {
				Value checkValue = checkValueProp.getPropValue();
				Value uncheckValue = uncheckValueProp.getPropValue();
				
				// If either value is null, none of the type, equality or null checks run.
				if (checkValue != null && uncheckValue != null) {
					Value.Type checkType = checkValue.type;
					Value.Type uncheckType = uncheckValue.type;
					
					// A type mismatch is only a WARNING, added to both props with the same
					// message.
					if (checkType != uncheckType) {
						String msg = "Checked and unchecked values of different type: " + checkType.name() + " != " + uncheckType.name();
						
						verification.add (new PropVerificationError ("check.valueType", PropVerificationError.Severity.WARNING, 
								"Checked value type", (GProp) checkValueProp, msg, new String[0]));
						
						verification.add (new PropVerificationError ("uncheck.valueType", PropVerificationError.Severity.WARNING, 
								"Unchecked value type", (GProp) uncheckValueProp, msg, new String[0]));
					}
					
					// Equal values are an ERROR, likewise reported on both props.
					if (checkValue.equals (uncheckValue)) {
						String msg = "Checked and unchecked values are the same: " + checkValue.toString();
						
						verification.add (new PropVerificationError ("check.value", PropVerificationError.Severity.ERROR, 
								"Checked value", (GProp) checkValueProp, msg, new String[0]));
						
						verification.add (new PropVerificationError ("uncheck.value", PropVerificationError.Severity.ERROR, 
								"Unchecked value", (GProp) uncheckValueProp, msg, new String[0]));
					}
					
					// Null values: both null is an error, a single null needs a VSField that allows null
					boolean check = checkValue.isNull();
					boolean uncheck = uncheckValue.isNull();
					
					if (check && uncheck) {
						String msg = "Checked and unchecked values are both null values";
						verification.add (new PropVerificationError ("check.null", PropVerificationError.Severity.ERROR, 
								"Checked value", (GProp) checkValueProp, msg, new String[0]));

						verification.add (new PropVerificationError ("uncheck.null", PropVerificationError.Severity.ERROR, 
								"Unchecked value", (GProp) uncheckValueProp, msg, new String[0]));
						
					} else {
						// Example: checked value null, unchecked not null, and a VSField that
						// disallows null gives a single check.notnull error on the checked prop;
						// with no VSField found, nothing is added.
						VSField vsField = getVSField();
						if (vsField != null && !vsField.isNullAllowed()) {
							if (check) {
								verification.add (new PropVerificationError ("check.notnull", PropVerificationError.Severity.ERROR, 
										"Checked value", (GProp) checkValueProp, "VSField does not allow Null values", new String[0]));
							}

							if (uncheck) {
								verification.add (new PropVerificationError ("uncheck.notnull", PropVerificationError.Severity.ERROR, 
										"Unchecked value", (GProp) uncheckValueProp, "VSField does not allow Null values", new String[0]));
							}
						}
					}
				}
				
			} else {
				// Reached when at least one prop is missing; a warning is added for each missing
				// one.
				if (checkValueProp == null) {
					verification.add (new PropVerificationError (this, "checkedValue", PropVerificationError.Severity.WARNING, 
						"Checked value", "Missing Checked value", new String[0]));
				}
				
				if (uncheckValueProp == null) {
					verification.add (new PropVerificationError (this, "uncheckedValue", PropVerificationError.Severity.WARNING, 
						"Unchecked value", "Missing Unchecked value", new String[0]));
				}
			}
		}
		
		return true;
	}

	@Override
	public void onEventSelf (GEvent event) {
		super.onEventSelf (event);
		
		// propAtom can be null, in which case the event is ignored here.
		Atom propAtom = event.getSource().getPropAtom();
		if (propAtom != null) {
			String propName = propAtom.getAtomName();
			// A change to any of these three settings re-feeds the VSField's current raw value
			// through onValueChanged, with null as the third argument, so the settings apply
			// without waiting for the field itself to change.
			if (propName.equals ("checkNoMatch") || propName.equals ("checkedValue") || propName.equals ("uncheckedValue")) {
				
				VSField vsField = getVSField();
				if (vsField != null) {
					onValueChanged (vsField, vsField.getRawValue(), null, event);
				}
			}
		}
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] getTransferProps() {
		// Shares EUICheckBox0's list, so editing that list also changes what is transferred.
		return EUICheckBox0.editorPropNames;
	}
}
