/*
 * Editor-side radio button component that adds design-time behaviour to the runtime radio button:
 * designer state, editor styles, an image preview, a creation wizard, the allowed extends type,
 * method-reference annotations and link support. After the superclass sets up its own props,
 * addPredefinedProps adds the styles and preview props, and getPredefinedProps re-reads the
 * preview from props already present. verify warns when a VS field is linked but no selected value
 * is set. onEventSelf feeds the linked field's value through onValueChanged again whenever the
 * selected value or no-match option changes. Transfer props come from EUIRadioButton0.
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
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIRadioButton;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIRadioButton extends UIRadioButton implements IVSFieldLinkEnabler,
		IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIRadioButton> {

	/**
	 * Style groups offered in the styles editor. The same array instance is returned on every
	 * call, so any change to it affects every radio button.
	 */
	private static final String[] supportedStyles = { "*extends", "*margin", "*opacity" };

	/**
	 * Bound to this instance; clone replaces it so a copy never shares the original's designer.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);

	private ImagePreview imagePreview;

	public EUIRadioButton() {
		super();
	}

	public EUIRadioButton(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Runs after super.addPredefinedProps so the base props already exist; the result of
		// maybeAddProp is kept in the inherited styles field and in imagePreview for the getters.
		styles = (Styles) maybeAddProp((IGProp) createStyles());
		imagePreview = (ImagePreview) maybeAddProp((IGProp) new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Only the preview field is re-bound from the existing props here, for example after the
		// component has been loaded.
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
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
	public Image getCNImage(boolean mobile) {
		return mobile
				? ApplicationUI.getInstance().imageMUIRadioButton
				: ApplicationUI.getInstance().imageUIRadioButton;
	}
	
	@Override
	public String getCNDescriptionType() {
		return "Radio button";
	}

	@Override
	public IUICompCreator<EUIRadioButton> getCreator() {
		// The wizard creator gets an icon file name and Integer as the value type for the field it
		// creates.
		return new NameVSFieldCreator<EUIRadioButton>("ui_radiobutton.png",
				Value.Type.Integer);
	}

	@Override
	public EUIRadioButton clone() {
		// super.clone copies field references, so without the next line the copy's designer would
		// still be bound to the original.
		EUIRadioButton clone = (EUIRadioButton) super.clone();
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	/**
	 * Empty array: a radio button accepts no child components.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {
	};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Radio button styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	/**
	 * A radio button may only extend another radio button.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
			EUIRadioButton.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Radio Button";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public void initializeSampleData(int operation) {
		// Reuses the existing TEXT prop, or creates one and adds it with addProp2 when none
		// exists.
		KStringProp textProp = getProp(Atom.TEXT, KStringProp.class);
		if (textProp == null)
			addProp2((IGProp) (textProp = new KStringProp(Atom.TEXT)));
		try {
			// Any exception from setting the text is swallowed, so sample-data setup continues
			// with whatever text the prop holds.
			textProp.setHTMLString("Radio button");
		} catch (Exception e) {
		}
	}

	/**
	 * Events that can be bound to methods: create, destroy, focus and selection.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus, AnnotationType.OnUISelection };

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// A failed base verification ends the check at once, and the radio-button checks below are
		// skipped.
		if (!super.verify(verification))
			return false;
		// The selected-value check applies only when a VS field is named. A missing selValue adds
		// a WARNING and still returns true.
		if (getString(Atom.VSFIELD) != null) {
			// missing predefined property
			ValueProp selValueProp = (ValueProp) getProp("selValue");
			if (selValueProp == null) {
				verification.add(
						new PropVerificationError(this, "selValue", 
								PropVerificationError.Severity.WARNING, "Selected value", "Missing Selected value" ) );
			}
		}
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		return EUIRadioButton0.transferProps;
	}

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		
		// selected value or no-match option changed, update the linked field
		Atom atom = event.getSource().getPropAtom();
		// An event source may have no atom, so name matching is done only when one exists.
		if (atom != null) {
			String name = atom.getAtomName();
			if (name.equals("selNoMatch") || name.equals("selValue")) {
				VSField vsField = getVSField();
				if (vsField != null) {
					// Passes the field's current raw value, with null as the third argument, so
					// the unchanged field value is handled again under the new selValue or
					// selNoMatch setting.
					onValueChanged(vsField, vsField.getRawValue(), null, event);
				}
			}
		}
	}
}
